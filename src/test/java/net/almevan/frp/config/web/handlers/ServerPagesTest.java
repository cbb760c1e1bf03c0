/*
 * Covers the console's server and settings pages over HTTP in one logged-in session, with a node
 * started in this JVM where a test needs one. The console starts once; the login redirect gives
 * the session id, and page() puts that id into every URL. Most tests rewrite the model with
 * NodeModel, post a form, and check both the page that comes back and the model, found by host
 * name. One test changes a node's settings through the pages and reads them back from the node
 * over RPC, then restores the settings and log4j files it changed. Another checks alert e-mail
 * against a local GreenMail SMTP server.
 */
package net.almevan.frp.config.web.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import net.almevan.frp.config.ServerTest;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.status.EngineStatusManager;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.LogPropertiesManager;
import net.almevan.security.PasswordService;
import net.almevan.security.TwoWayEncrDecr;

import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The console's server and settings pages, posted to as a browser posts them after login, with
 * a node listening in the same process (on 127.0.0.2: TCPConnection skips 127.0.0.1 as local).
 */
public class ServerPagesTest {

    private static final String NODE_IP = "127.0.0.2";

    /**
     * Session id shared by every test; it is set once when the console starts.
     */
    private static String session;

    @BeforeClass
    public static void startConsole() throws Exception {
        ServerTest.startConsole();
        HttpURLConnection login = ServerTest.post("/Login.jsp", "password=admin&action=Log+in");
        String location = login.getHeaderField("Location");
        assertEquals(302, login.getResponseCode());
        // Keeps the text after "jsessionid=", whose 11 characters are skipped:
        // "/x.do;jsessionid=ABC" gives "ABC". This works only if the id comes last in the
        // Location.
        session = location.substring(location.indexOf("jsessionid=") + 11);
    }

    @AfterClass
    public static void stopConsole() throws Exception {
        ServerTest.stopConsole();
    }

    @Test
    public void addedNodeJoinsAndIsListedOnline() throws Exception {
        assertTrue(page("/MgmtConsole.do", null).contains("ServerOverview.do"));
        // An empty model, so the node can only be listed if the add brings it in.
        NodeModel.write(NodeModel.model(new ComputerMaster[0]));
        int port = NodeModel.freePort(NODE_IP);
        NodeModel.listen(NODE_IP, port);
        String host = FRPRuntime.getHostname();

        String page = page("/AddServer.do", "action=Add&host_name=" + host + "&ip_address=" + NODE_IP
            + "&tcpip_port=" + port + "&password=any");
        assertTrue(page, page.contains("has been added"));
        // the node answered the invitation (JoinGroup) and registered itself under its own ID
        ComputerMaster node = find(host);
        assertEquals(host, node.getComputerID());
        // The server counts as entered by hand even though the node answered and registered
        // itself.
        assertTrue(node.getIsManual());
        assertTrue(page("/ServerOverview.do?viewBy=ONLINE_SERVERS", null).contains("<td>" + host + "</td>"));
        assertFalse(page("/ServerOverview.do?viewBy=OFFLINE_SERVERS", null).contains("<td>" + host + "</td>"));
    }

    @Test
    public void serverThatDoesNotAnswerIsEnteredByHandAndDeleted() throws Exception {
        // The port was free when picked, so the add finds no node, yet it still records the server
        // by hand.
        NodeModel.write(NodeModel.model(new ComputerMaster[0]));
        String ip = "127.0.0.3";
        String page = page("/AddServer.do", "action=Add&host_name=" + ip + "&ip_address=" + ip
            + "&tcpip_port=" + NodeModel.freePort(ip) + "&password=any");
        assertTrue(page, page.contains("has been added"));
        ModelFactory.getInstance().refresh();
        ComputerMaster server = find(ip);
        assertTrue(server.getIsManual());
        assertEquals(2, server.getCompAdapterDtl(0).getAdapterNum());
        assertTrue(page("/ServerOverview.do?viewBy=OFFLINE_SERVERS", null).contains("<td>" + ip + "</td>"));

        // Servers are named for deletion as "<LAN id>~<computer id>".
        page = page("/ServerDelete.do", "action=check_delete&server_id=" + server.getLanID() + "~" + server.getComputerID());
        assertTrue(page, page.contains("has been deleted"));
        assertNull(find(ip));
    }

    @Test
    public void onlineServerThatJoinedByItselfIsNotDeleted() throws Exception {
        String host = FRPRuntime.getHostname();
        NodeModel.write(NodeModel.model(new ComputerMaster[] {NodeModel.computer(host, NODE_IP, 9200)}));
        // Records an access from the host, so the console counts it online and refuses the delete.
        EngineStatusManager.getInstance().access(host);
        String page = page("/ServerDelete.do", "action=check_delete&server_id=" + NodeModel.LAN + "~" + host);
        assertTrue(page, page.contains("can't be deleted while it is online"));
        assertEquals(host, find(host).getComputerID());
    }

    @Test
    public void protectedServerIsEditedAndItsNodeSettingChanged() throws Exception {
        // The returned addresses are kept for the RPC call further down.
        AddressPort[] node = NodeModel.startNode();
        String host = FRPRuntime.getHostname();

        // A GET with a query; page() puts the session before the '?'.
        String page = page("/ServerPassword.do?action=edit&server_id=" + NodeModel.LAN + "~" + host, null);
        assertTrue(page, page.contains("protected by a password"));
        page = page("/ServerPassword.do", "action=OK&computer_id=" + host + "&password=wrong");
        assertTrue(page, page.contains("Wrong password"));
        // Posted directly rather than through page(), because page() expects a 200 and this answer
        // is a 302. The file part of the redirect, path and query, is then fetched.
        HttpURLConnection right = ServerTest.post("/ServerPassword.do;jsessionid=" + session,
            "action=OK&computer_id=" + host + "&password=" + NodeModel.PASSWORD);
        assertEquals(302, right.getResponseCode());
        page = read(ServerTest.post(new URL(right.getHeaderField("Location")).getFile(), null));
        assertTrue(page, page.contains("(" + host + ")"));

        // SetLicense: the node refuses a key that is not valid, and the model keeps none
        Map form = form(page);
        form.put("license_key", "ABCDE-FGHIJ-KLMNO");
        form.put("password_enable", "y");
        page = page("/ServerProperties.do", encode(form) + "&action=Save");
        assertTrue(page, page.contains("License key is invalid"));
        assertEquals("", find(host).getLicense());

        // The properties and the s2s.properties bytes are copied before the save, so the finally
        // block can put them back.
        Properties saved = (Properties) FRPGlobals.getInstance().getProperties().clone();
        Path settings = Paths.get(ServerPagesTest.class.getResource("/s2s.properties").toURI());
        byte[] settingsText = Files.readAllBytes(settings);
        try {
            form = form(page("/AdvancedServerProperties.do", null));
            // The form shows the log days that are currently set.
            assertEquals(saved.getProperty("s2s.log.days"), form.get("logFileKeepDays"));
            form.put("logFileKeepDays", "9");
            form.put("debugLevel", "INFO");
            page = page("/AdvancedServerProperties.do", encode(form) + "&action=Save");
            // No bold text on the answer is what the test takes as no error message.
            assertFalse(page, page.contains("<b>"));
            // Asks the node directly over RPC with its encrypted password; the reply's
            // CONFIG.PARAMS entry holds the node's Properties.
            RPCDriver rpc = new RPCDriver(new TCPConnection(node,
                PasswordService.getInstance().encrypt(NodeModel.PASSWORD), true));
            Properties params = (Properties) rpc.callFunction("GetConfigParameters", new HashMap()).get("CONFIG.PARAMS");
            rpc.close();
            assertEquals("9", params.getProperty("s2s.log.days"));
        } finally {
            // the node (this process) saved its settings and log4j files: back to the console's
            FRPGlobals.getInstance().setProperties(saved);
            Files.write(settings, settingsText);
            // A log4j file is moved back from its backup only when a backup exists.
            String[] logSettings = {"/frp_engine_log4j.properties", "/frp_helper_log4j.properties", "/frp_mgmt_log4j.properties"};
            for (int i = 0; i < logSettings.length; i++) {
                Path file = Paths.get(ServerPagesTest.class.getResource(logSettings[i]).toURI());
                Path backup = Paths.get(file + LogPropertiesManager.BACKUP_EXTENSION);
                if (Files.exists(backup))
                    Files.move(backup, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Reloads log4j from the console's own settings.
            PropertyConfigurator.configure(ServerPagesTest.class.getResource("/frp_mgmt_log4j.properties"));
        }
    }

    @Test
    public void sharesAreReplaced() throws Exception {
        String host = FRPRuntime.getHostname();
        NodeModel.write(NodeModel.model(new ComputerMaster[] {NodeModel.computer(host, NODE_IP, 9200)}));
        // share1 is /data and share2 is empty, so the server ends up with exactly one share.
        String page = page("/AddShares.do", "LanID=" + NodeModel.LAN + "&ComputerID=" + host + "&share1=%2Fdata&share2=");
        assertTrue(page, page.contains("value=\"/data\""));
        assertEquals(1, find(host).getShareCount());
    }

    @Test
    public void sendLogsAsksEachChosenServer() throws Exception {
        String ip = "127.0.0.3";
        NodeModel.write(NodeModel.model(new ComputerMaster[] {NodeModel.computer("first", ip, NodeModel.freePort(ip)),
            NodeModel.computer("second", ip, NodeModel.freePort(ip)), NodeModel.computer("third", ip, NodeModel.freePort(ip))}));
        // Only first and second are chosen. Their ports were free when picked, so each request
        // fails and is reported, while third is never asked.
        String page = page("/SendLogs.do", "serverName=first&serverName=second&emailAddress=a%40example.com&comments=c");
        assertTrue(page, page.contains("Could not send logs from server first"));
        assertTrue(page, page.contains("Could not send logs from server second"));
        assertFalse(page, page.contains("server third"));
    }

    @Test
    public void alertSettingsAreSavedAndTestEmailIsDelivered() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            NodeModel.write(NodeModel.model(new ComputerMaster[0]));
            String form = "alert_email_server=127.0.0.1&smtp_port=" + smtp.getSmtp().getPort()
                + "&username=alerts&password=pw7&alert_from_email=frp%40localhost&alert_to_email=admin%40localhost"
                + "&alert_email_subject=FRP+alert&alert_level=FAILURE&alert_freq=5";
            String page = page("/ConsoleProperties.do", form + "&action=Save");
            assertTrue(page, page.contains("have been saved"));
            LanMaster lan = ModelFactory.getInstance().getModel().getLanMaster();
            assertEquals("5", lan.getAlertEmailFreq());
            // The e-mail password is stored encrypted; TwoWayEncrDecr keyed by the LAN id turns it
            // back into pw7.
            assertEquals("pw7", new TwoWayEncrDecr(lan.getLanID()).decrypt(lan.getEmailPassword()));

            page = page("/ConsoleProperties.do", form + "&action=Test+Email");
            assertTrue(page, page.contains("test e-mail has been sent to admin@localhost"));
            // Waits at most ten seconds for one message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
            assertTrue(mail.getSubject(), mail.getSubject().endsWith("Test Email"));
        } finally {
            smtp.stop();
        }
    }

    /**
     * Matches host names without regard to case and returns the first match, or null when none
     * matches.
     */
    private static ComputerMaster find(String hostName) {
        ComputerMaster[] computers = ModelFactory.getInstance().getModel().getLanMaster().getComputerMaster();
        for (int i = 0; i < computers.length; i++)
            if (computers[i].getHostName().equalsIgnoreCase(hostName))
                return computers[i];
        return null;
    }

    /** The text fields and ticked check boxes of a page's form, as a browser would send them. */
    private static Map form(String page) {
        Map form = new HashMap();
        // The groups are the type, the name, an optional value and the rest of the tag, so type,
        // name and value must come in that order. A checkbox counts only when "checked" appears
        // after its value, so <input type="checkbox" name="password_enable" checked> gives
        // password_enable=on and an unticked box is left out. A field without a value gets "on",
        // as a browser sends for a ticked box with no value.
        Matcher input = Pattern.compile("<input type=\"(text|hidden|password|checkbox)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?([^>]*)>").matcher(page);
        while (input.find())
            if (!"checkbox".equals(input.group(1)) || input.group(4).contains("checked"))
                form.put(input.group(2), input.group(3) == null ? "on" : input.group(3));
        return form;
    }

    private static String encode(Map form) throws Exception {
        // Values are URL-encoded and names are not, and the fields follow the map's order, which
        // is not fixed.
        StringBuffer body = new StringBuffer();
        for (Iterator i = form.entrySet().iterator(); i.hasNext();) {
            Map.Entry field = (Map.Entry) i.next();
            body.append(body.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                .append(URLEncoder.encode((String) field.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /** The page of a request in the logged-in session: a GET, or a POST of the form given. */
    private static String page(String path, String form) throws Exception {
        // "/ServerPassword.do?action=edit" becomes
        // "/ServerPassword.do;jsessionid=<id>?action=edit"; a path with no '?' just gets the
        // session added at its end.
        int query = path.indexOf('?');
        String url = query < 0 ? path + ";jsessionid=" + session
            : path.substring(0, query) + ";jsessionid=" + session + path.substring(query);
        HttpURLConnection connection = ServerTest.post(url, form);
        // The page is read before the status is checked, so a failing status shows the page as its
        // message.
        String page = read(connection);
        assertEquals(page, 200, connection.getResponseCode());
        return page;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        return ServerTest.read(connection);
    }
}
