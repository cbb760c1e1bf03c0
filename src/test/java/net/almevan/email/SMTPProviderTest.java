/*
 * Drives SMTPProvider.send() twice. The first run is against GreenMail with a registered login,
 * where the test gives the wrong password. The second is against a one-connection SMTP stub in its
 * own thread that refuses AUTH and records every line it receives. Each GreenMail test gets its
 * own server on a free loopback port, started before the test and stopped after it.
 */
package net.almevan.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** SMTPProvider.send() against a real SMTP server (GreenMail) on 127.0.0.1. */
public class SMTPProviderTest {

    private GreenMail greenMail;

    @Before
    public void startServer() {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        // This is the only account; provider("wrong") fails against it.
        greenMail.setUser("alerts@example.test", "alerts", "secret");
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    private SMTPProvider provider(String password) {
        SMTPProvider sp = new SMTPProvider("127.0.0.1", greenMail.getSmtp().getPort(), false,
                "ops@example.test", null, "Job J1 failed\n.dot line\nEND", "alerts@example.test", "FRP alert");
        // Both tests ask for plain AUTH.
        sp.setAuthMethod(SMTPProvider.AUTH_PLAIN);
        sp.setUsername("alerts");
        sp.setPassword(password);
        return sp;
    }

    @Test
    public void refusedAuthIsReported() throws Exception {
        try {
            provider("wrong").send();
            fail("AUTH with a wrong password must fail");
        } catch (Exception e) {
            assertEquals("Authenication command failed", e.getMessage());
        }
        // Nothing was received, so the refused AUTH stopped the send before DATA.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /** A server answering AUTH with "unimplemented" is taken to need none, and the mail still goes. */
    @Test
    public void serverWithoutAuthStillGetsTheMail() throws Exception {
        // With backlog 1 and a single accept, the stub serves exactly one connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final StringBuilder dialog = new StringBuilder();
        Thread t = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    // The 220 greeting goes out first, because the client waits for it before its
                    // first command.
                    out.print("220 test ESMTP\r\n");
                    out.flush();
                    String line;
                    boolean inData = false;
                    while ((line = in.readLine()) != null) {
                        dialog.append(line).append('\n');
                        String reply;
                        if (inData) {
                            reply = line.equals(".") ? "250 queued" : null;
                            // Inside DATA no line is answered until the lone "." line. That line
                            // gets 250 and ends data mode; for every other line the null reply
                            // keeps inData true.
                            inData = reply == null;
                        } else if (line.startsWith("AUTH")) {
                            // The test expects the client to read this 502 as meaning no
                            // authentication is needed.
                            reply = "502 5.5.1 Command unimplemented";
                        } else if (line.equals("DATA")) {
                            reply = "354 go ahead";
                            inData = true;
                        } else if (line.equals("QUIT")) {
                            reply = "221 bye";
                        } else {
                            reply = "250 ok";
                        }
                        if (reply != null) {
                            out.print(reply + "\r\n");
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // A failure in the stub is appended to dialog, so it shows up in the assertion
                    // messages.
                    dialog.append(e);
                }
            }
        };
        t.start();
        SMTPProvider sp = new SMTPProvider("127.0.0.1", server.getLocalPort(), false,
                "ops@example.test", null, "hello", "alerts@example.test", "FRP alert");
        sp.setAuthMethod(SMTPProvider.AUTH_PLAIN);
        sp.send();
        // The test waits at most five seconds for the stub to finish; dialog is read only after
        // that.
        t.join(5000);
        server.close();

        assertFalse(sp.wasAuthRequired());
        assertTrue(dialog.toString(), dialog.indexOf("RCPT TO:<ops@example.test>\n") != -1);
        // "hello" followed by the lone dot and then QUIT shows that the body was ended and the
        // session closed.
        assertTrue(dialog.toString(), dialog.indexOf("\nhello\n.\nQUIT\n") != -1);
    }
}
