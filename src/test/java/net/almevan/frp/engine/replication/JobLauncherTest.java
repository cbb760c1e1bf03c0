/*
 * Builds a two-node model in which this engine serves both nodes, with one copy job from the local
 * node to PEER and an exclude-list filter from etc/configuration_ext.xml. A small HTTP server
 * takes the console's place and collects the live-status messages the engine posts. The job is
 * started directly, and the test waits for the licence-gate message and a Failed status, then
 * checks that the job log shows three refusals. Two smaller tests check an include-list filter,
 * wildcard-to-regex conversion and the parsing of pause times.
 */
package net.almevan.frp.engine.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import net.almevan.frp.config.livestatus.types.StatusEntries;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.multicast.receiver.ConfigurationServer;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.log.LogSender;
import net.almevan.frp.engine.model.DailySchedule;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.filter.InputFileFilter;
import net.almevan.frp.filter.RegexFilenameFilter;

import org.junit.Test;

/** A scheduled job between two nodes, without a licence key. */
public class JobLauncherTest {

    /**
     * The same id names the job in the extension file, in the model, in its state file and as the
     * prefix of its text log.
     */
    private static final String JOB_ID = "GATEJOB";

    @Test
    public void jobConnectsAuthenticatesAndStopsAtTheLicenceGate() throws Exception {
        // Both nodes have the same node password, so the peer's session checks it against this
        // node's.
        File source = new File("logs", "job-source"), target = new File("logs", "job-target");
        source.mkdirs();
        target.mkdirs();
        JobDailySchedule once = new JobDailySchedule();
        // IMMED makes the schedule run the job at once rather than at a time of day.
        once.setRunFrequency("IMMED");
        // a job filter of etc/configuration_ext.xml, as the engine builds it through PropertySetter
        File ext = new File("etc", "configuration_ext.xml");
        // The job-id element ties this filter to the job; inputFile is given as a bare name, which
        // the engine resolves under etc (see the check below).
        Files.write(ext.toPath(), ("<model-ext><filters-config><job-filters><job-id>" + JOB_ID + "</job-id>"
                + "<job-filter><name>skip-list</name><clazz>net.almevan.frp.filter.InputFileFilter</clazz>"
                + "<param><name>action</name><value>Exclude</value></param>"
                + "<param><name>inputFile</name><value>skip.txt</value></param>"
                + "</job-filter></job-filters></filters-config></model-ext>").getBytes());
        NodeModel.startTwoNodes(NodeModel.copyJob(JOB_ID, FRPRuntime.getHostname(), "PEER", source.getAbsolutePath(), target.getAbsolutePath(), once));
        // Removes any state file left for this job before it is started.
        FRPRuntime.getJobStateFile(JOB_ID).delete();

        // the console, as the engine learns it from its announcement: it receives the live status
        final List messages = new Vector();
        HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads one serialized StatusEntries object per request and keeps only the text of each
        // entry.
        console.createContext("/s2s/config/AddLiveStatus.do", exchange -> {
            try {
                StatusEntries entries = (StatusEntries) new ObjectInputStream(exchange.getRequestBody()).readObject();
                for (int i = 0; i < entries.getStatusEntryCount(); i++) {
                    messages.add(entries.getStatusEntry(i).getMessage());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Length -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        console.start();
        // Points the engine's console settings at the local HTTP server, so live status goes
        // there.
        ConfigurationServer server = ConfigurationServer.getInstance();
        server.setIpAddress("127.0.0.1");
        server.setHost("127.0.0.1");
        server.setPort(console.getAddress().getPort());
        try {
            // what the engine does at its start and in its main loop
            Class.forName("org.hsqldb.jdbcDriver");
            LogSender.createTables();
            List jobs = FRPRuntime.getJobs(FRPRuntime.getLocalComputerMaster());
            assertEquals(1, jobs.size());
            InputFileFilter filter = (InputFileFilter) ((FRPJob) jobs.get(0)).get_filters().get(0);
            assertEquals("Exclude", filter.getAction());
            // The bare name skip.txt from the extension file comes back as a path under ./etc.
            assertEquals("./etc/skip.txt", filter.getInputFile());
            assertTrue(JobLauncher.startJob((FRPJob) jobs.get(0)));

            String gate = "Job aborted due to invalid license key for one of this job's servers.";
            // Polls every 100 ms for at most 60 s until the gate message has arrived and the job
            // is marked Failed.
            for (int i = 0; i < 600 && !(messages.contains(gate) && "Failed".equals(FRPRuntime.getJobCompletionStatus(JOB_ID))); i++) {
                Thread.sleep(100);
            }
            assertTrue(messages.toString(), messages.contains(gate));
            assertEquals("Failed", FRPRuntime.getJobCompletionStatus(JOB_ID));
            // Job text logs are named with the job id and an underscore; the last entry of the
            // listing is read.
            File[] jobLogs = new File("logs", "txt").listFiles((dir, name) -> name.startsWith(JOB_ID + '_'));
            String jobLog = new String(Files.readAllBytes(jobLogs[jobLogs.length - 1].toPath()));
            // refused at each of the three attempts
            assertEquals(jobLog, 3, jobLog.split("License is invalid. Replication job has aborted.", -1).length - 1);
        } finally {
            // Removes the extension file and clears the console settings so later tests neither
            // load this filter nor post to a stopped server.
            ext.delete();
            server.setIpAddress(null);
            server.setHost(null);
            server.setPort(-1);
            console.stop(0);
        }
    }

    /** An include list of folders passes only their files; a wildcard's '+' is a plain character. */
    @Test
    public void jobFiltersPassOnlyTheListedFiles() throws Exception {
        File list = new File("etc", "include.txt");
        Files.write(list.toPath(), "docs/\n".getBytes());
        InputFileFilter include = new InputFileFilter();
        include.setAction(InputFileFilter.ACTION_INCLUDE);
        include.setInputFile(list.getName());
        // Paths are checked relative to /data, so docs/ in the list matches /data/docs/a.txt but
        // not /data/other/a.txt.
        include.setRootFoler("/data");
        include.setCaseSensitive(true);
        assertTrue(include.accept(new File("/data/docs/a.txt")));
        assertFalse(include.accept(new File("/data/other/a.txt")));
        list.delete();

        // a+b.txt has to match itself; if '+' were still a regex quantifier, the pattern would not
        // match the literal '+' in the name.
        assertTrue(new RegexFilenameFilter(RegexFilenameFilter.simpleToRegex("a+b.txt"), true).accept(new File("a+b.txt")));
    }

    /** Pause times are counted from midnight, the start of the day they are added to. */
    @Test
    public void pauseTimeIsTheTimeOfDay() throws Exception {
        // 2:00 PM is 14 hours after midnight, so the result is 14 times ONE_HOUR_MS.
        assertEquals(14 * DailySchedule.ONE_HOUR_MS, DailySchedule.convertTime("2:0 PM"));
    }
}
