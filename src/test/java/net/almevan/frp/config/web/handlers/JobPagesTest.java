package net.almevan.frp.config.web.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;

import net.almevan.frp.config.ServerTest;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.livestatus.types.StatusEntries;
import net.almevan.frp.config.livestatus.types.StatusEntry;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.multicast.receiver.ConfigurationServer;
import net.almevan.frp.config.multicast.receiver.GetModelThread;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NodeModel;
import net.almevan.log.Log;
import net.almevan.misc.FrpShell;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's job and log pages, driven over HTTP as a browser posts them, with a node of the
 * same process on 127.0.0.4 (no licence key exists).
 */
public class JobPagesTest {

    private static final String NODE_IP = "127.0.0.4";

    /**
     * The port the console really listens on, copied from ServerTest once the console has started.
     */
    private static int port;

    /**
     * A port found free on NODE_IP; PEER is given the same number at another address.
     */
    private static int nodePort;

    /**
     * This machine's host name. The node is registered under it, and every job's source server key
     * uses it.
     */
    private static String local;

    @BeforeClass
    public static void startConsoleAndNode() throws Exception {
        // misc.FrpShell asks for the console on port 9100
        ServerTest.startConsole(9100);
        port = ServerTest.port;
        // The free port is looked up first so that the node can listen on it.
        nodePort = NodeModel.freePort(NODE_IP);
        NodeModel.listen(NODE_IP, nodePort);
        local = FRPRuntime.getHostname();
    }

    @AfterClass
    public static void stopConsole() throws Exception {
        ServerTest.stopConsole();
    }

    /** The node and a peer in the console's LAN, as the node learns it from the console. */
    @Before
    public void twoServers() throws Exception {
        NodeModel.write(NodeModel.model(new ComputerMaster[] {
            NodeModel.computer(local, NODE_IP, nodePort), NodeModel.computer("PEER", "127.0.0.5", nodePort)}));
        // The LAN id must equal NodeModel.LAN, because the forms send server keys of the form
        // "<LAN>~<name>".
        ConfigurationFactory.getInstance().getConfiguration().getGlobal().setLAN_ID(NodeModel.LAN);
    }

    @Test
    public void jobMadeInTheWizardIsSavedAndFetchedByTheNode() throws Exception {
        String session = login();
        createJob(session, "Nightly");
        // Once the wizard finishes, the console's etc/configuration.xml already holds the new job.
        String xml = new String(Files.readAllBytes(new File("etc/configuration.xml").toPath()), "UTF-8");
        assertTrue(xml, xml.contains("Nightly"));

        // the node's GetModel request brings the job back into its etc/configuration.xml
        ConfigurationServer console = ConfigurationServer.getInstance();
        console.setHost("127.0.0.1");
        console.setIpAddress("127.0.0.1");
        console.setPort(port);
        assertTrue(new GetModelThread().fetchModel(null));
        FileReader reader = new FileReader("etc/configuration.xml");
        Job job = find(Model.unmarshal(reader), "Nightly");
        reader.close();
        // The fetched job carries what the wizard sent: the absolute logs path from basics, the
        // exclusion from the advanced step, the REPEAT schedule with its two run-on days from
        // SCHEDULE, and the inactive flag createJob leaves.
        assertEquals(new File("logs").getAbsolutePath(), job.getDirectoryPair(0).getPath1());
        assertEquals("*.tmp", job.getDirectoryPair(0).getItemsToExclude());
        assertEquals("REPEAT", job.getJobDailySchedule().getRunFrequency());
        assertEquals(2, job.getJobDailySchedule().getDayNumCount());
        assertEquals("N", job.getJobActive());
    }

    @Test
    public void runJobReachesTheNodeAndIsRefusedAtTheLicenceGate() throws Exception {
        String session = login();
        createJob(session, "RunMe");
        Job job = find(ModelFactory.getInstance().getModel(), "RunMe");
        // The job list names a job as "<connection id>~<job id>", URL-encoded for the form body.
        String id = URLEncoder.encode(job.getConnectionID() + "~" + job.getJobID(), "UTF-8");
        // saved inactive, as no server can check it without a licence; the job list enables it
        assertEquals(302, post("/EditJob.do;jsessionid=" + session, "action=disable&scheduledjob_id=" + id).getResponseCode());
        // After the redirect, the job in the model is active.
        assertEquals("Y", find(ModelFactory.getInstance().getModel(), "RunMe").getJobActive());
        // The run is sent to the node, and the node's refusal text appears on the page; the job's
        // type 1W is shown as Mirror.
        String page = read(post("/ScheduledJobs.do;jsessionid=" + session, "action=run_job&scheduledjob_id=" + id));
        assertTrue(page, page.contains("The replication server refused to run the job: License key is invalid"));
        assertTrue(page, page.contains("<td>Mirror</td>"));

        // the node's live status (AddLiveStatus.do, a PUT as LiveStatusSender sends it) on the status page
        StatusEntry entry = new StatusEntry();
        entry.setJobID(job.getJobID());
        entry.setComputerID(local);
        entry.setMessage("Replicating");
        StatusEntries entries = new StatusEntries();
        entries.addStatusEntry(entry);
        // The body is a Java-serialized StatusEntries object, and a 200 answer means the console
        // took it.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/s2s/config/AddLiveStatus.do").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        new ObjectOutputStream(put.getOutputStream()).writeObject(entries);
        assertEquals(200, put.getResponseCode());
        page = read(post("/ReplicationStatus.do;jsessionid=" + session, "job_id=" + job.getJobID()));
        // The status row is matched as the end of its date cell (the current year), then the host
        // and then the message.
        assertTrue(page, page.contains(Calendar.getInstance().get(Calendar.YEAR) + "</td><td>" + local + "</td><td>Replicating</td>"));

        // misc.FrpShell logs in as its users run it and posts the same run_job in its session
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            FrpShell.main(new String[] {"runJobNow", job.getConnectionID(), job.getJobID()});
        } finally {
            System.setOut(out);
        }
        // The shell's output shows the run_job URL it posted to, with a session on the console's
        // port.
        assertTrue(said.toString(), said.toString().contains(":" + port + "/ScheduledJobs.do;jsessionid="));
    }

    @Test
    public void editingAJobKeepsItsShares() throws Exception {
        String session = login();
        createJob(session, "Shared");
        Job job = find(ModelFactory.getInstance().getModel(), "Shared");
        // The shares are set directly on the model's job, not through a page; the edit page
        // showing "share BACKUP" confirms that the console reads them.
        job.getDirectoryPair(0).setShare1("DATA");
        job.getDirectoryPair(0).setShare2("BACKUP");
        String id = URLEncoder.encode(job.getConnectionID() + "~" + job.getJobID(), "UTF-8");
        assertTrue(read(post("/EditJob.do;jsessionid=" + session, "action=edit&scheduledjob_id=" + id)).contains("share BACKUP"));
        // Advanced goes from the first page straight to the advanced step and skips the schedule.
        // Finishing there must keep both shares.
        assertEquals(302, post("/EditJob.do;jsessionid=" + session, "action=Advanced&" + basics("Shared", "PEER", "copy")).getResponseCode());
        assertEquals(302, post("/EditJobAdvanced.do;jsessionid=" + session, "action=finish").getResponseCode());
        job = find(ModelFactory.getInstance().getModel(), "Shared");
        assertEquals("DATA", job.getDirectoryPair(0).getShare1());
        assertEquals("BACKUP", job.getDirectoryPair(0).getShare2());
    }

    @Test
    public void eachWizardStepRefusesWhatItChecks() throws Exception {
        String session = login();
        // add starts a new job in this session; the steps below refuse it one by one.
        read(post("/EditJob.do;jsessionid=" + session, "action=add"));
        // The target is the node itself with the same logs path, so the source and target folders
        // are the same.
        String page = read(post("/EditJob.do;jsessionid=" + session, "action=next&" + basics("Checked", local, "logs")));
        assertTrue(page, page.contains("The source and the target are the same folder"));
        // An active job aimed at PEER passes the first page, as the 302 redirect shows.
        assertEquals(302, post("/EditJob.do;jsessionid=" + session, "action=next&job_active=Y&" + basics("Checked", "PEER", "logs")).getResponseCode());

        // an active job is checked by the server that connects, which has no licence
        page = read(post("/EditJobFreq.do;jsessionid=" + session, "action=finish&" + SCHEDULE));
        assertTrue(page, page.contains("The server " + local + " does not have a valid license"));

        // next on the schedule page skips the licence check that finish runs, so the test can
        // reach the advanced step.
        assertEquals(302, post("/EditJobFreq.do;jsessionid=" + session, "action=next&" + SCHEDULE).getResponseCode());
        page = read(post("/EditJobAdvanced.do;jsessionid=" + session, "action=finish&use_bandwidth_throttling=Y&max_upload_rate=-1"));
        assertTrue(page, page.contains("The transfer rate must be a positive number"));
        // None of the refused steps saved the job.
        assertEquals(null, find(ModelFactory.getInstance().getModel(), "Checked"));
    }

    @Test
    public void viewLogsPagesThroughTheConsoleLogAndFiltersRuns() throws Exception {
        Log log = Log.getLogFor(ViewLogsActionHandler.class);
        for (int i = 1; i <= 15; i++) {
            log.info("page row " + i);
            // The short pause gives the rows different times, so their order on the page is fixed.
            Thread.sleep(2);
        }
        String session = login();
        String page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=M"));
        assertTrue(page, page.contains("<td>page row 15</td>"));
        // next from position 0 leaves the newest rows behind: row 15 drops off and row 5 appears.
        // prev from position 10 brings the newest rows back.
        page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=M&current_position=0&action=next"));
        assertTrue(page, page.contains("<td>page row 5</td>"));
        assertFalse(page.contains("<td>page row 15</td>"));
        page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=M&current_position=10&action=prev"));
        assertTrue(page, page.contains("<td>page row 15</td>"));

        // two runs' summaries, as AddLog.do stores them: only the one with errors is listed
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO SUMMARY (JOB_ID, NDC, HAS_ERRORS, START_DATE, END_DATE) VALUES (?, ?, ?, ?, ?)");
        for (int i = 0; i < 2; i++) {
            insert.setString(1, i == 0 ? "FAILEDJOB" : "GOODJOB");
            insert.setString(2, i == 0 ? "FAILEDJOB_1" : "GOODJOB_1");
            // Only the first row, FAILEDJOB, is marked as having errors.
            insert.setBoolean(3, i == 0);
            insert.setLong(4, System.currentTimeMillis());
            insert.setLong(5, System.currentTimeMillis());
            insert.execute();
        }
        connection.close();
        // With no job chosen, log type ERR lists only the runs that have errors.
        page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=J&server_job_key=&log_type=ERR"));
        assertTrue(page, page.contains("FAILEDJOB_1"));
        assertFalse(page, page.contains("GOODJOB_1"));
        // before a job is chosen every run is listed; a chosen job lists only its own runs
        page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=J"));
        assertTrue(page, page.contains("GOODJOB_1"));
        page = read(post("/ViewLogs.do;jsessionid=" + session, "log_view=J&server_job_key=GOODJOB&log_type=ERR-WRN"));
        assertFalse(page, page.contains("FAILEDJOB_1"));
        // The summary page of one run is picked by job id and NDC together.
        page = read(post("/JobSummary.do;jsessionid=" + session, "JobID=FAILEDJOB&job_ndc=FAILEDJOB_1"));
        assertTrue(page, page.contains("<td>FAILEDJOB_1</td>"));
    }

    /**
     * A REPEAT schedule with two run-on days, job_run_on_1 and job_run_on_3, which is why the
     * fetched job has two day numbers.
     */
    private static final String SCHEDULE = "job_freq_type=REPEAT&job_start_month=1&job_start_day=2&job_start_year=2030"
        + "&job_start_hour=3&job_start_min=30&job_start_ampm=AM&job_run_on_1=1&job_run_on_3=3&job_repeat_freq=2&job_repeat_hourmin=H";

    /** The first page's fields: from logs/ of the node to the target's path of that name. */
    private static String basics(String name, String target, String targetPath) throws Exception {
        // The source is the node with its own password, and the target's password is left empty.
        // Server keys and paths are URL-encoded, and paths are made absolute.
        return "job_name=" + name + "&job_type=1W&src_password=" + NodeModel.PASSWORD + "&dst_password="
            + "&src_server_key=" + URLEncoder.encode(NodeModel.LAN + "~" + local, "UTF-8") + "&src_sourcepath=" + URLEncoder.encode(new File("logs").getAbsolutePath(), "UTF-8")
            + "&dst_server_key=" + URLEncoder.encode(NodeModel.LAN + "~" + target, "UTF-8") + "&dst_sourcepath=" + URLEncoder.encode(new File(targetPath).getAbsolutePath(), "UTF-8");
    }

    /** An inactive job through the three steps of the wizard, each going on to the next page. */
    private static void createJob(String session, String name) throws Exception {
        // The add page must offer type 1W under the name Mirror.
        assertTrue(read(post("/EditJob.do;jsessionid=" + session, "action=add")).contains("<option value=\"1W\">Mirror</option>"));
        HttpURLConnection step = post("/EditJob.do;jsessionid=" + session, "action=next&" + basics(name, "PEER", "copy"));
        // Each step answers with a redirect, and its Location has to name the next page; the last
        // one leads to the job list.
        assertTrue(step.getHeaderField("Location"), step.getHeaderField("Location").contains("EditJobFreq.jsp"));
        step = post("/EditJobFreq.do;jsessionid=" + session, "action=next&" + SCHEDULE);
        assertTrue(step.getHeaderField("Location"), step.getHeaderField("Location").contains("EditJobAdvanced.jsp"));
        step = post("/EditJobAdvanced.do;jsessionid=" + session, "action=finish&file_compression=Y&items_to_exclude=*.tmp");
        assertTrue(step.getHeaderField("Location"), step.getHeaderField("Location").contains("ScheduledJobs.do"));
    }

    /**
     * Returns the first job, in connection order, whose name matches, or null if there is none;
     * the wizard test relies on that null.
     */
    private static Job find(Model model, String name) {
        for (int i = 0; i < model.getConnectionCount(); i++) {
            Job[] jobs = model.getConnection(i).getJob();
            for (int j = 0; j < jobs.length; j++)
                if (name.equals(jobs[j].getJobName()))
                    return jobs[j];
        }
        return null;
    }

    /** Logs in with the default password; gives the session id of the redirect. */
    private static String login() throws Exception {
        // The session id is taken from the login redirect; a null id fails the test here.
        String session = ServerTest.login("admin");
        assertNotNull(session);
        return session;
    }

    private static HttpURLConnection post(String path, String form) throws Exception {
        return ServerTest.post(path, form);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        return ServerTest.read(connection);
    }
}
