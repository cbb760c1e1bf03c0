/*
 * Stand-in for Columba Ristretto's org.columba.ristretto.smtp.SMTPProtocol (not served by any
 * registry): a small SMTP client (RFC 5321, AUTH per RFC 4954, STARTTLS per RFC 3207) with only
 * the members this project calls.
 */
package org.columba.ristretto.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.columba.ristretto.message.Address;

/**
 * One SMTP session over a socket. Every command reads the server's whole (possibly multi-line)
 * reply and throws SMTPException with the server's text when the reply is not the expected one.
 */
public class SMTPProtocol {

    /** No connection open. */
    public static final int NOT_CONNECTED = 0;
    /** Connected and greeted, not authenticated. */
    public static final int CONNECTED = 1;
    /** AUTH succeeded. */
    public static final int AUTHORIZED = 2;

    private final String host;
    private final int port;
    private int state = NOT_CONNECTED;
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;
    private String domain;

    public SMTPProtocol(String host) {
        this(host, 25);
    }

    public SMTPProtocol(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Connects and reads the server's 220 greeting. */
    public void openPort() throws IOException, SMTPException {
        socket = new Socket(host, port);
        setStreams();
        try {
            expect(readReply(), 220);
        } catch (SMTPException e) {
            close();
            throw e;
        }
        state = CONNECTED;
    }

    /**
     * Greets the server with EHLO (needed for AUTH and STARTTLS), falling back to HELO when the
     * server does not know EHLO.
     */
    public void helo(InetAddress localAddress) throws IOException, SMTPException {
        domain = localAddress.getHostName();
        ehlo();
    }

    /** Issues STARTTLS, upgrades the socket to TLS and greets the server again. */
    public void startTLS() throws IOException, SMTPException {
        send("STARTTLS");
        expect(readReply(), 220);
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, port, true);
        ssl.startHandshake();
        socket = ssl;
        setStreams();
        ehlo();
    }

    /**
     * Authenticates with the named SASL mechanism: PLAIN (RFC 4616, Base64-encoded, sent with the
     * AUTH command).
     */
    public void auth(String mechanism, String user, char[] password) throws IOException, SMTPException {
        if (!"PLAIN".equalsIgnoreCase(mechanism)) {
            throw new SMTPException("Unsupported authentication mechanism: " + mechanism);
        }
        byte[] u = user.getBytes(StandardCharsets.UTF_8);
        byte[] pass = new String(password).getBytes(StandardCharsets.UTF_8);
        byte[] token = new byte[u.length + pass.length + 2];
        System.arraycopy(u, 0, token, 1, u.length);
        System.arraycopy(pass, 0, token, u.length + 2, pass.length);
        send("AUTH PLAIN " + Base64.getEncoder().encodeToString(token));
        expect(readReply(), 235);
        state = AUTHORIZED;
    }

    /** NOT_CONNECTED, CONNECTED or AUTHORIZED. */
    public int getState() {
        return state;
    }

    public void mail(Address from) throws IOException, SMTPException {
        send("MAIL FROM:<" + from.getMailAddress() + ">");
        expect(readReply(), 250);
    }

    public void rcpt(Address to) throws IOException, SMTPException {
        send("RCPT TO:<" + to.getMailAddress() + ">");
        String[] reply = readReply();
        if (code(reply) != 251) {
            expect(reply, 250);
        }
    }

    /**
     * Sends the message (headers, blank line, body, CRLF line ends) read from source: lines
     * starting with '.' get a second '.', and the data ends with CRLF.CRLF.
     */
    public void data(InputStream source) throws IOException, SMTPException {
        send("DATA");
        expect(readReply(), 354);
        OutputStream o = new BufferedOutputStream(out);
        InputStream s = new BufferedInputStream(source);
        int prev = '\n';
        int b;
        while ((b = s.read()) != -1) {
            if (prev == '\n' && b == '.') {
                o.write('.');
            }
            o.write(b);
            prev = b;
        }
        if (prev != '\n') {
            o.write('\r');
            o.write('\n');
        }
        o.write(".\r\n".getBytes(StandardCharsets.US_ASCII));
        o.flush();
        expect(readReply(), 250);
    }

    /** Sends QUIT and closes the connection. */
    public void quit() throws IOException, SMTPException {
        try {
            send("QUIT");
            expect(readReply(), 221);
        } finally {
            close();
        }
    }

    /** Closes the connection without QUIT. */
    public void dropConnection() throws IOException {
        close();
    }

    private void ehlo() throws IOException, SMTPException {
        send("EHLO " + domain);
        String[] reply = readReply();
        if (code(reply) == 500 || code(reply) == 502) {
            send("HELO " + domain);
            reply = readReply();
        }
        expect(reply, 250);
    }

    private void setStreams() throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        out = socket.getOutputStream();
    }

    private void close() throws IOException {
        state = NOT_CONNECTED;
        socket.close();
    }

    private void send(String command) throws IOException {
        out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads one reply: lines "ddd-text" continue it, the line "ddd text" (or "ddd") ends it. */
    private String[] readReply() throws IOException, SMTPException {
        StringBuilder text = new StringBuilder();
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new SMTPException("Connection closed by " + host);
            }
            if (line.length() < 3) {
                throw new SMTPException("Malformed SMTP reply: " + line);
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        return new String[] { line.substring(0, 3), text.toString() };
    }

    private static int code(String[] reply) throws SMTPException {
        try {
            return Integer.parseInt(reply[0]);
        } catch (NumberFormatException e) {
            throw new SMTPException("Malformed SMTP reply: " + reply[1]);
        }
    }

    /** Throws SMTPException with the server's text unless the reply has the expected code. */
    private static void expect(String[] reply, int expected) throws SMTPException {
        if (code(reply) != expected) {
            throw new SMTPException(reply[1]);
        }
    }
}
