/*
 * Drives the real-time path end to end. fschange.sh watches a folder tree and writes one line per
 * change into a FIFO, ProcFSChangeReader reads that FIFO, and FileSystemEventPublisher and
 * FileSystemEventSubscriber pass the events through the embedded JMS service. The class-wide setup
 * creates the watched folders, waits for the script to report its watches, and sets the FIFO on
 * FRPGlobals before starting JMS and the reader. All tests share that feed and folder tree through
 * static fields. Two tests reach a node over TCP: one through remote proxies and RPCs, one as a
 * full job run.
 */
package net.almevan.frp.engine.rt.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.engine.EmbeddedJMSService;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.log.LogSender;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.replication.JobLauncher;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.security.PasswordService;
import net.almevan.util.io.DirChangeEvent;
import net.almevan.util.io.ProcFSChangeReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Real-time events: the fschange stand-in (stubs/fschange, over inotify) feeds the engine's
 * reader through a FIFO, publishers and subscribers meet in the embedded OpenJMS.
 */
public class FileSystemEventPublisherTest {

    /**
     * Root of every test folder; it is set once in startFeedAndJMS and read by folder(), so
     * folder() needs the setup to have run.
     */
    private static File watched;
    /**
     * The FIFO path goes both to the script, which writes change lines into it, and to FRPGlobals
     * for the reader; the rename test also writes lines into it directly.
     */
    private static File fifo;
    /**
     * The script's process, kept so it can be ended after the last test.
     */
    private static Process feed;

    @BeforeClass
    public static void startFeedAndJMS() throws Exception {
        watched = new File("logs", "rt-watched").getAbsoluteFile();
        // made before the feed starts: inotifywait watches a new folder only a moment after it
        for (String name : new String[] {"created", "renamed", "remote", "gate-source", "gate-target"}) {
            new File(watched, name).mkdirs();
        }
        fifo = new File("logs", "fschange").getAbsoluteFile();
        // basedir comes from a system property when one is set; otherwise the script is looked for
        // two folders up from the working directory.
        File script = new File(System.getProperty("basedir", "../.."), "stubs/fschange/fschange.sh");
        feed = new ProcessBuilder("bash", script.getPath(), fifo.getPath(), watched.getPath()).start();
        BufferedReader err = new BufferedReader(new InputStreamReader(feed.getErrorStream()));
        // Blocks on the script's stderr until the ready line appears. readLine gives null once the
        // stream closes, which the assert turns into a failure instead of an endless loop.
        for (String line = err.readLine(); !"Watches established.".equals(line); line = err.readLine()) {
            assertNotNull("fschange.sh ended (is inotify-tools installed?)", line);
        }
        // what the engine starts when real-time replication is on
        FRPGlobals.getInstance().setRealtimeFSChangeFile(fifo.getPath());
        // Started once here, so every test's publishers and subscribers find it running.
        EmbeddedJMSService.getInstance().run();
        // Started last, after the FIFO path is set and JMS is running.
        ProcFSChangeReader.getInstance().start();
    }

    @AfterClass
    public static void stopFeed() {
        // Ends the script so its watches do not outlive the test run.
        feed.destroy();
    }

    @Test
    public void fileCreatedInWatchedFolderReachesSubscriber() throws Exception {
        String dir = folder("created");
        FileSystemEventSubscriber subscriber = new FileSystemEventSubscriber("RTJOB", dir);
        FileSystemEventPublisher publisher = new FileSystemEventPublisher("RTJOB", dir);
        // Both are started before the file is written, so the write happens while the pair is in
        // place.
        subscriber.start(true);
        publisher.start();
        try {
            write(new File(dir, "new.txt"), "data");
            // Polls for up to about 10 seconds until one event arrives; more may come in the same
            // batch, and only the first is checked.
            List events = pull(() -> subscriber.pullEvents(), 1);
            DirChangeEvent event = (DirChangeEvent) events.get(0);
            // the reader skips CREATE: a new file is reported when it is written
            assertEquals(DirChangeEvent.FILE_MODIFIED, event.getAction());
            assertEquals("new.txt", event.getFilename());
            // The event's root is the folder the publisher watches, while getFilename is relative
            // to it.
            assertEquals(dir, event.getRootDir());
            assertNotNull(event.getEventID());
            subscriber.confirm();
        } finally {
            // Stopped in finally so a failed assert leaves no publisher on the "created" folder,
            // which the ignore test uses again.
            publisher.stop();
            subscriber.stop();
        }
    }

    @Test
    public void renameGivesOneEventWithBothNames() throws Exception {
        String dir = folder("renamed");
        FileSystemEventSubscriber subscriber = new FileSystemEventSubscriber("RTJOB", dir);
        FileSystemEventPublisher publisher = new FileSystemEventPublisher("RTJOB", dir);
        subscriber.start(true);
        publisher.start();
        try {
            // lines as fschange.sh writes them for a file in a neighbour whose name begins with the
            // watched folder's, which is not this folder's event, and for a rename inside it
            FileWriter lines = new FileWriter(fifo);
            // For dir ".../renamed" this path is ".../renamed-other/x.txt". A plain string prefix
            // test would take it as inside the folder; a test on the folder plus a separator would
            // not.
            lines.write("WRITE\t" + dir + "-other/x.txt\n");
            lines.write("RENAME\t" + dir + "/old.txt\t" + dir + "/sub/new.txt\n");
            lines.close();
            List events = pull(() -> subscriber.pullEvents(), 1);
            // Waits half a second after the first event and pulls again, so a late event from the
            // WRITE line would still be counted and fail the size check.
            Thread.sleep(500);
            events.addAll(subscriber.pullEvents());
            assertEquals(events.toString(), 1, events.size());
            DirChangeEvent event = (DirChangeEvent) events.get(0);
            assertEquals(DirChangeEvent.FILE_RENAMED, event.getAction());
            assertEquals("old.txt", event.getOldFilename());
            // Both names are relative to the watched folder, and the new one keeps its subfolder:
            // ".../renamed/sub/new.txt" becomes "sub/new.txt".
            assertEquals("sub/new.txt", event.getFilename());
        } finally {
            publisher.stop();
            subscriber.stop();
        }
    }

    /** A folder that a run is changing hides its own events only, not a neighbour's whose name begins the same. */
    @Test
    public void ignoredFolderHidesOnlyItsOwnEvents() throws Exception {
        String dir = folder("created");
        FileSystemEventPublisher publisher = new FileSystemEventPublisher("IGNOREJOB", dir);
        // The rule is a folder path, checked through accept without starting the publisher.
        publisher.addDirToIgnore(dir + "/a");
        assertFalse(publisher.accept(new File(dir, "a/x.txt")));
        // "ab" begins with the text "a" but is a different folder, so its file is still accepted.
        assertTrue(publisher.accept(new File(dir, "ab/x.txt")));
    }

    @Test
    public void fsEventRPCsRoundTripOnANode() throws Exception {
        AddressPort[] node = NodeModel.startNode();
        String dir = folder("remote");

        // One connection carries both proxies' calls and the direct RPCs below.
        TCPConnection tcp = new TCPConnection(node, PasswordService.getInstance().encrypt(NodeModel.PASSWORD), true);
        FileSystemEventSubscriberProxy subscriber = new FileSystemEventSubscriberProxy(tcp, "RPCJOB", dir);
        FileSystemEventPublisherProxy publisher = new FileSystemEventPublisherProxy(tcp, "RPCJOB", dir);
        // The publisher proxy's RPCDriver is reused for direct calls on the same connection.
        RPCDriver rpc = publisher.getRPCDriver();
        try {
            subscriber.start(true);
            publisher.start();
            // a file the replication itself writes is ignored, the user's is not
            publisher.addFileToIgnore(dir + "/by-frp.txt");
            // Written before user.txt; the check that the single event names user.txt is what
            // shows this ignored write gave none.
            write(new File(dir, "by-frp.txt"), "copy");
            write(new File(dir, "user.txt"), "edit");
            List events = pull(() -> subscriber.pullEvents(), 1);
            assertEquals(events.toString(), 1, events.size());
            assertEquals("user.txt", ((DirChangeEvent) events.get(0)).getFilename());
            subscriber.confirm();
            // confirm, unconfirm and getEventsCount each cross the RPC link; with nothing new
            // written, the count must be zero.
            subscriber.unconfirm();
            assertEquals(0, subscriber.getEventsCount());
            // Removing the rule and clearing all rules are called for their round trip only; no
            // write follows to show their effect.
            publisher.removeFileToIgnore(dir + "/by-frp.txt", false);
            publisher.clearIgnores();

            Map params = new HashMap();
            params.put("SYNC_TYPE", "C");
            params.put("FS_EVENTS", events);
            params.put("CHECK_EXIST", Boolean.TRUE);
            params.put("GET_PATH_ROOT_DIR", dir);
            params.put("ENABLE_CASE", Boolean.TRUE);
            params.put("ENABLE_LINK_TRANSFER", Boolean.FALSE);
            // MakeRTFileList gets the pulled events with dir as root, and its FILE_MAP is keyed by
            // names relative to that root, so the file appears as plain "user.txt".
            Map files = (Map) rpc.callFunction("MakeRTFileList", params).get("FILE_MAP");
            assertEquals(files.keySet().toString(), true, files.containsKey("user.txt"));

            params.clear();
            params.put("JOB_ID", "RPCJOB");
            params.put("REALTIME", Boolean.TRUE);
            // SetRealtimeJob and IsRealtimeJob get the same params, so the second call reads back
            // the flag just set for RPCJOB.
            rpc.callFunction("SetRealtimeJob", params);
            assertEquals(Boolean.TRUE, rpc.callFunction("IsRealtimeJob", params).get("REALTIME"));

            subscriber.stop();
            publisher.stop();
            subscriber.destroy();
            // After destroy, a start must throw with a message containing "invalid publisher",
            // which the catch below checks.
            publisher.destroy();
            try {
                publisher.start();
                fail("a destroyed publisher started");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("invalid publisher"));
            }
        } finally {
            tcp.close();
        }
    }

    @Test
    public void realtimeJobRunStopsAtTheLicenceGate() throws Exception {
        String source = folder("gate-source"), target = folder("gate-target");
        // Starts two nodes that share one job, RTGATE, copying source on this host to target on
        // the peer named PEER.
        NodeModel.startTwoNodes(realtimeJob(FRPRuntime.getHostname(), "PEER", source, target));
        // Turned on for this run and off again in finally, since FRPGlobals is shared by the other
        // tests.
        FRPGlobals.getInstance().setRealtimeOptionEnabled(true);
        try {
            LogSender.createTables();
            List jobs = FRPRuntime.getJobs(FRPRuntime.getLocalComputerMaster());
            // true means the run was launched; what it does next is seen only through its log.
            assertTrue(JobLauncher.startJob((FRPJob) jobs.get(0)));
            String gate = "License is invalid. Replication job has aborted.";
            String jobLog = "";
            // Polls up to 600 times at 100 ms, about 60 seconds, reading the first RTGATE_ file in
            // logs/txt until it holds the gate message. A missing folder or no file yet counts as
            // an empty log.
            for (int i = 0; i < 600 && !jobLog.contains(gate); i++) {
                Thread.sleep(100);
                File[] logs = new File("logs", "txt").listFiles((d, name) -> name.startsWith("RTGATE_"));
                jobLog = logs == null || logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()));
            }
            assertTrue(jobLog, jobLog.contains(gate));
            // before the gate the run set up real-time on both nodes: the job's publisher of its
            // source here and, through the FSEvent RPCs, that of its target on the peer
            assertNotNull(FRPRuntime.getCache("fsmon://publisher/RTGATE_" + source, false));
            assertNotNull(FRPRuntime.getCache("fsmon://publisher/RTGATE_" + target, false));
        } finally {
            // Stops the run by its job id even when an assert failed, so it does not run on into
            // later tests.
            JobLauncher.stopJob("RTGATE", false);
            FRPGlobals.getInstance().setRealtimeOptionEnabled(false);
        }
    }

    /** A copy job repeated every 0 minutes: real-time when both nodes support it. */
    private static Connection realtimeJob(String computerA, String computerB, String source, String target) {
        JobDailySchedule schedule = new JobDailySchedule();
        schedule.setRunFrequency("REPEAT");
        schedule.setRepStart("1/1/70, 12:00 AM");
        // Days 1 to 7 are all added, so the schedule covers whatever day the test runs.
        for (int day = 1; day <= 7; day++) {
            schedule.addDayNum(day);
        }
        return NodeModel.copyJob("RTGATE", computerA, computerB, source, target, schedule);
    }

    private static String folder(String name) {
        // The folder under watched was already made by startFeedAndJMS, before the feed began
        // watching.
        return new File(watched, name).getPath();
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        // Closing flushes the text, so the file is written before the test starts pulling for its
        // event.
        writer.close();
    }

    /** Pulls until at least count events came, for up to 10 seconds. */
    private static List pull(Callable pull, int count) throws Exception {
        List events = new ArrayList();
        // With count 1 the loop ends after the first poll that returns anything. That poll's
        // events are all kept, so the list can exceed count, and each round sleeps 100 ms, the
        // last one included.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            events.addAll((List) pull.call());
            Thread.sleep(100);
        }
        // After 100 rounds with fewer than count events this fails with "no event came".
        assertTrue("no event came", events.size() >= count);
        return events;
    }
}
