/*
 * Starts the console once per class, then drives it the way a browser or a node would. Logins and
 * password changes go as HTTP form posts. Node registration goes through GetModelThread, and
 * status and logs go through the StatusSender and LogSender threads. The status and log tests poll
 * JobStatus and the two HSQLDB files under logs/db until the data appears or a time limit passes.
 * port is set by startConsole before any test runs, and every request uses it; the static helpers
 * are public so other test classes can reuse them.
 */
package net.almevan.frp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.multicast.receiver.ConfigurationServer;
import net.almevan.frp.config.multicast.receiver.GetModelThread;
import net.almevan.frp.config.multicast.receiver.PersistableMulticastReceiver;
import net.almevan.frp.config.multicast.receiver.StatusSender;
import net.almevan.frp.config.status.EngineStatusManager;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.log.LogSender;
import net.almevan.frp.engine.model.Summary;
import net.almevan.frp.stopper.HelperStopper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.mortbay.http.SocketListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console started in-process as its main starts it (lib/almevan.war of target/test-run, log4j
 * from frp_mgmt_log4j.properties), on 127.0.0.1 and free ports, with multicast off; a node's
 * senders, in the same process, talk to it over HTTP.
 */
public class ServerTest {

    public static int port;

    @BeforeClass
    public static void startConsole() throws Exception {
        startConsole(freePort());
    }

    /** The console on the given HTTP port. */
    public static void startConsole(int httpPort) throws Exception {
        PropertyConfigurator.configure(ServerTest.class.getResource("/frp_mgmt_log4j.properties"));
        // Autodiscovery is off, so no multicast announcement is sent or awaited.
        FRPGlobals.getInstance().setAutoDiscoveryEnabled(false);
        // the console refuses to start without a helper: hold the helper's stop port as it does
        int helperPort = freePort();
        FRPGlobals.getInstance().setHelperStopPort(helperPort);
        // The same port goes into both FRPGlobals and PersistableMulticastReceiver before the
        // helper starts.
        PersistableMulticastReceiver.HELPER_STOP_PORT = helperPort;
        HelperStopper helper = new HelperStopper();
        helper.setDaemon(true);
        helper.start();
        // A fixed half-second pause gives the helper thread time to start before the console looks
        // for it.
        Thread.sleep(500);
        port = httpPort;
        // This is set before startConfigServer so the console comes up on the chosen port.
        Configurator.getInstance().setHttpPort(String.valueOf(port));
        // stopped by stopConsole rather than by the JVM's shutdown hook
        System.setProperty("JETTY_NO_SHUTDOWN_HOOK", "true");
        ((SocketListener) Server.getInstance().getListeners()[0]).setHost("127.0.0.1");
        // the console may have been made (and stopped) by an earlier test class of this JVM
        ((SocketListener) Server.getInstance().getListeners()[0]).setPort(port);
        Server.startConfigServer();
        assertTrue(Server.isRunning());
    }

    @AfterClass
    public static void stopConsole() throws Exception {
        // Stopping the console singleton lets a later test class in this JVM give it a new port
        // and start it again.
        Server.getInstance().stop();
    }

    @Test
    public void loginWithRightAndWrongPassword() throws Exception {
        assertNotNull(login("admin"));
        // A wrong password gets status 200 and the login page again with a message, not the 302
        // redirect that login() looks for.
        HttpURLConnection wrong = post("/Login.jsp", "password=nimda&action=Log+in");
        assertEquals(200, wrong.getResponseCode());
        assertTrue(read(wrong).contains("Wrong password"));
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        String session = login("admin");
        // The wrong current password is refused first, and the password stays unchanged.
        String page = read(post("/ChangePassword.do;jsessionid=" + session,
            "cur_password=nimda&new_password=n7&reenter_new_password=n7"));
        assertTrue(page, page.contains("The current password is wrong"));
        page = read(post("/ChangePassword.do;jsessionid=" + session,
            "cur_password=admin&new_password=n7&reenter_new_password=n7"));
        assertTrue(page, page.contains("The password has been changed"));
        // After the change "admin" no longer logs in and "n7" does.
        assertEquals(null, login("admin"));
        session = login("n7");
        assertNotNull(session);
        // The password is set back to "admin", because the other tests log in with it and JUnit
        // does not fix their order.
        read(post("/ChangePassword.do;jsessionid=" + session,
            "cur_password=n7&new_password=admin&reenter_new_password=admin"));
        assertNotNull(login("admin"));
    }

    @Test
    public void nodeRegistersThroughGetModel() throws Exception {
        knowConsole();
        // the node's request adds it to the model, which it gets back as XML and saves
        assertTrue(new GetModelThread().fetchModel(null));
        String node = FRPRuntime.getHostname();
        boolean found = false;
        ComputerMaster[] computers = ModelFactory.getInstance().getModel().getLanMaster().getComputerMaster();
        // Computer ids are compared with this node's host name, ignoring case.
        for (int i = 0; i < computers.length; i++)
            found |= node.equalsIgnoreCase(computers[i].getComputerID());
        assertTrue(found);
        // The console also marks the requesting node as online.
        assertTrue(EngineStatusManager.getInstance().isServerOnline(node));
    }

    @Test
    public void nodeStatusAndLogsAreStored() throws Exception {
        knowConsole();
        String node = FRPRuntime.getHostname();
        // ServerStatus.do; until the status arrives, the console reports what it knows of the job's servers
        StatusSender statusSender = new StatusSender();
        statusSender.setDaemon(true);
        statusSender.start();
        StatusSender.addStatus(node, "OTHER", "JOB7", "Running", "never");
        Map status = JobStatus.getInstance().getJobStatus("JOB7");
        // The test polls up to 40 times at 250 ms, about ten seconds, for the status sent by the
        // StatusSender thread to reach JobStatus.
        for (int i = 0; i < 40 && !"Running".equals(status.get(JobStatus.STATUS_KEY)); i++) {
            Thread.sleep(250);
            status = JobStatus.getInstance().getJobStatus("JOB7");
        }
        assertEquals("Running", status.get(JobStatus.STATUS_KEY));

        // AddLog.do (PUT): a job's warning and its summary, queued as the node queues them
        LogSender.createTables();
        // The pushed NDC is what the log row and the summary are later found by. Popping it leaves
        // this thread's NDC as it was.
        NDC.push("JOB7_1");
        LogSender.addLogSendRequest(new LoggingEvent(Logger.class.getName(), Logger.getLogger("job"),
            Level.WARN, "disk nearly full", new Exception("low space")));
        NDC.pop();
        Summary summary = new Summary();
        summary.setJobID("JOB7");
        summary.setNDC("JOB7_1");
        summary.setStartDate(new Date());
        summary.setEndDate(new Date());
        LogSender.addSummarySendRequest(summary);
        LogSender logSender = new LogSender();
        logSender.setDaemon(true);
        logSender.start();
        String logRow = null;
        String summaryRow = null;
        // queued starts at 1 so the loop cannot stop before the node's queue has been counted at
        // least once.
        int queued = 1;
        // The test polls up to 60 times at 250 ms, about fifteen seconds, until both rows exist on
        // the console and the node's LOGS table is empty.
        for (int i = 0; i < 60 && (logRow == null || summaryRow == null || queued > 0); i++) {
            Thread.sleep(250);
            // the node empties its queue once the console has answered
            Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
            ResultSet rs = connection.prepareStatement("SELECT COUNT(*) FROM LOGS").executeQuery();
            rs.next();
            queued = rs.getInt(1);
            connection.close();
            connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
            PreparedStatement logs = connection.prepareStatement("SELECT MESSAGE, PRIORITY, HOST, CATEGORY, THROWABLE FROM LOGS WHERE NDC = ?");
            logs.setString(1, "JOB7_1");
            rs = logs.executeQuery();
            if (rs.next())
                logRow = rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5);
            PreparedStatement summaries = connection.prepareStatement("SELECT JOB_ID FROM SUMMARY WHERE NDC = ?");
            summaries.setString(1, "JOB7_1");
            rs = summaries.executeQuery();
            if (rs.next())
                summaryRow = rs.getString(1);
            connection.close();
        }
        assertNotNull(logRow);
        // Only the start is compared, so whatever THROWABLE holds after the exception's first line
        // does not matter. The host column must be this node.
        assertTrue(logRow, logRow.startsWith("disk nearly full|WARN|" + node + "|job|java.lang.Exception: low space"));
        assertEquals("JOB7", summaryRow);
        assertEquals(0, queued);
    }

    @Test
    public void logsThatCannotBeStoredAreAnsweredWithAnError() throws Exception {
        // a summary without its dates cannot be written: the node must not take it as delivered
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, "/s2s/config/AddLog.do").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        Map data = new HashMap();
        data.put("SUMMARIES", new ArrayList(Collections.singletonList(new Summary())));
        // The body is a single Java-serialized Map written straight into the PUT request.
        ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
        out.writeObject(data);
        out.close();
        assertEquals(500, connection.getResponseCode());
    }

    /** What a node learns from the console's announcement. */
    private static void knowConsole() {
        ConfigurationServer server = ConfigurationServer.getInstance();
        // Host and IP are both loopback, matching the address the console listens on.
        server.setHost("127.0.0.1");
        server.setIpAddress("127.0.0.1");
        server.setPort(port);
    }

    /** Posts the password as FrpShell does; gives the session id of the redirect, or null. */
    public static String login(String password) throws Exception {
        HttpURLConnection connection = post("/Login.jsp", "password=" + password + "&action=Log+in");
        // The Location header is taken before read() drains the body. A 302 is the only result
        // counted as a successful login.
        String location = connection.getHeaderField("Location");
        read(connection);
        if (connection.getResponseCode() != 302)
            return null;
        // 11 is the length of "jsessionid="; a Location ending in ";jsessionid=abc" gives "abc".
        return location.substring(location.indexOf("jsessionid=") + 11);
    }

    /** A POST of the form to the console, or a GET where the form is null; redirects are not followed. */
    public static HttpURLConnection post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
        // Redirects are not followed, so login() can see the 302 and its Location.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // Writing a body makes HttpURLConnection send a POST; with no form the request stays a
            // GET.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    public static String read(HttpURLConnection connection) throws Exception {
        // Codes of 400 or more are read from the error stream. That stream may be null when there
        // is no body, in which case the loop returns "".
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; in != null && (n = in.read(buffer)) > 0;)
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    public static int freePort() throws Exception {
        // Port 0 asks the system for any free port, and the socket is closed so the console can
        // bind that port.
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }
}
