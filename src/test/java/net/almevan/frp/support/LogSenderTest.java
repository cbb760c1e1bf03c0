/*
 * Sets the s2s.send.log.url property either to a local SupportServer or to a port nothing listens
 * on, and checks what the log upload reports. Through the SendLogs RPC handler, a zip of the logs
 * arrives under the server's name. Through LogSender directly, an unreachable address yields a
 * failure string. Each setting is undone after the test.
 */
package net.almevan.frp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.tcp.server.handlers.RPCHandler;

import org.junit.After;
import org.junit.Test;

import stubs.support.SupportServer;

/** SendLogs: the logs zipped and uploaded to the support server stand-in named by s2s.send.log.url. */
public class LogSenderTest {

    private SupportServer server;

    /**
     * Set before FRPGlobals and Configurator are closed, so the property is in place when either
     * is next opened.
     */
    private static void pointAt(String url) {
        System.setProperty("s2s.send.log.url", url);
        FRPGlobals.close();
        Configurator.close();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("s2s.send.log.url");
        FRPGlobals.close();
        Configurator.close();
    }

    @Test
    public void sendLogsRpcUploadsZipOfLogFiles() throws Exception {
        File logFile = new File("logs/frp_engine.log");
        // Written only when missing, so the zip always has logs/frp_engine.log to hold.
        if (!logFile.exists()) {
            FileWriter w = new FileWriter(logFile);
            w.write("engine log line\n");
            w.close();
        }
        File folder = Files.createTempDirectory("support-uploads").toFile();
        // getPort gives the port the server listens on, used to build the upload URL.
        server = new SupportServer(0, folder, "/upload");
        pointAt("http://127.0.0.1:" + server.getPort() + "/upload");

        Map params = new HashMap();
        params.put("EMAIL_ADDRESS", "admin@example.com");
        params.put("COMMENTS", "job fails");
        params.put("SERVER_NAME", "node1");
        Map result = new HashMap();
        // Called in-process on a new RPCHandler rather than over TCP; the outcome lands in the
        // result map passed in.
        new RPCHandler().rpcSendLogs(params, result, null);

        assertEquals("OK", result.get("RESULT_MESSAGE"));
        File[] stored = folder.listFiles();
        assertEquals(1, stored.length);
        // The stored name begins with SERVER_NAME and a dash, "node1-" here.
        assertTrue(stored[0].getName().startsWith("node1-"));
        ZipFile zip = new ZipFile(stored[0]);
        try {
            assertNotNull(zip.getEntry("logs/frp_engine.log"));
        } finally {
            zip.close();
        }
        // Removes the upload and its folder so no files are left behind.
        stored[0].delete();
        folder.delete();
    }

    @Test
    public void unreachableSupportServerIsReportedAsFailure() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves that port with no
        // listener, so the upload cannot connect.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        pointAt("http://127.0.0.1:" + port + "/upload");

        String result = LogSender.sendLogFile("admin@example.com", "job fails", "Console");

        // sendLogFile returns its outcome as text instead of throwing, beginning with
        // LogSender.FAILURE and the reason.
        assertTrue(result, result.startsWith(LogSender.FAILURE + " - Could not communicate"));
    }
}
