/*
 * Sends one plain-text email over SMTP using the Ristretto SMTPProtocol client. The constructors
 * and setters only store the envelope, content, credentials and connection options. send() then
 * opens a fresh SMTPProtocol session, greets the server, optionally starts TLS and authenticates,
 * and issues MAIL, RCPT and DATA with the text built by formatMessage() before quitting.
 * wasAuthRequired records whether authentication succeeded during the last send and can be read
 * afterwards. An optional Log receives progress messages; without one the class writes no log
 * output.
 */
package net.almevan.email;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;

import net.almevan.log.Log;

import org.columba.ristretto.message.Address;
import org.columba.ristretto.smtp.SMTPProtocol;

/**
 * <p>Title: SMTP Provider</p>
 * <p>Description: This is an abstraction dealing with sending
 * email messages</p>
 */
public class SMTPProvider extends SMTPProtocol {

	/**
	 * Mechanism names handed unchanged to SMTPProtocol.auth() through setAuthMethod(); any other
	 * string is passed through the same way.
	 */
	public static String AUTH_PLAIN      = "PLAIN";
	public static String AUTH_DIGEST_MD5 = "DIGEST-MD5";
    private String  host           = null;
    private String  recipient      = null;
    private String  CC             = null;
    private String  message        = null;
    private String  sender         = null;
    private String  subject        = null;
    private String  authMethod     = null;
    private String  username       = null;
    private String  password       = null;
    private boolean ssl            = false;
    private int     smtpPort;
    /**
     * Set by send(): true after auth() returns normally, false when the server reports the command
     * as unimplemented.
     */
    private boolean wasAuthRequired = false;
    private Log  log = null;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public SMTPProvider(String host, int smtpPort, boolean sslEnabled, String recipient, String CC, String message, String sender, String subject) {
        super(host);
        this.host           = host;
        this.recipient      = recipient;
        this.CC             = CC;
        this.message        = message;
        this.sender         = sender;
        this.subject        = subject;
        this.smtpPort       = smtpPort;
        this.ssl            =  sslEnabled;
        // Empty credentials by default, so send() can call password.toCharArray() even when
        // setPassword() was never called.
        this.username       = "";
        this.password       = "";
    }

    public SMTPProvider(String host, String recipient, String CC, String message, String sender, String subject) {
        // Defaults to port 25 with TLS off.
        this(host,25,false,recipient,CC,message,sender, subject);

    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * Builds the header block, a blank line and then the body, and turns every newline into CRLF;
     * for example "a\nb" becomes "a\r\nb". The CC header is written only when CC is non-null, and
     * getBytes() uses the platform default charset.
     */
    private byte[] formatMessage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Date: "+ new Date().toString() +"\n");
        buffer.append("Sender: "+ this.sender +"\n");
        buffer.append("From: "+ this.sender +"\n");
        buffer.append("To: "+ this.recipient +"\n");
        if (CC != null) {
            buffer.append("CC: "+ this.CC +"\n");
        }
        buffer.append("Subject: "+ this.subject +"\n");
        buffer.append("\n");

        buffer.append(this.message);
        // SMTP requires CRLF line endings
        StringBuffer newBuffer = new StringBuffer();
        for (int i = 0; i < buffer.length(); i++) {
            if(buffer.charAt(i) == '\n')
                newBuffer.append("\r\n");
            else
                newBuffer.append(buffer.charAt(i));
        }
        return newBuffer.toString().getBytes();
    }

    public void send() throws Exception {

        if (log != null)
        	log.debug("Starting SMTP session to: " + this.host);
        // A new client is created on each call, so the connection set up through super(host) is
        // not used here; host and port come from the fields.
        SMTPProtocol smtp = new SMTPProtocol(this.host,this.smtpPort);
        smtp.openPort();
        try {
        smtp.helo(InetAddress.getLocalHost());
        if (ssl) {
            smtp.startTLS();
        }
        // Authentication runs only when setAuthMethod() was given a non-null method.
        if (this.authMethod != null) {
        	if (log != null)
        		log.debug("Trying to authenticate as :" + this.username);
        	try {
        		smtp.auth(authMethod, this.username, this.password.toCharArray());
        		wasAuthRequired = true;
            }
            catch (Exception e) {
            	String errMsg = e.getMessage();
            	
                // A failure whose message contains "unimplemented" is taken to mean the server has
                // no AUTH command, and the send continues unauthenticated; any other failure, or
                // one with no message, aborts the send.
                if (errMsg == null || errMsg.indexOf("unimplemented") == -1)
                    throw new Exception("Authenication command failed");
                else {
                	wasAuthRequired = false;
                	if (log!= null)
                		log.info("Email server does not require authentication.");
                }

            }
        	// The state check applies only after auth() returned normally; when the server lacks
        	// AUTH the session goes on without it.
        	int state = smtp.getState();
        	// state 2 means the session is authenticated
        	if (wasAuthRequired && state != 2) {
        		throw new Exception("Failed to authorize with supplied credentials");
        	}
        	
        	
        }

        Address from_addr = new Address(sender);
        smtp.mail(from_addr);

        // Only the To address is given to RCPT; the CC value appears only as a header line.
        Address rcpt1 = new Address(this.recipient);
        smtp.rcpt(rcpt1);

        final InputStream source =
                new ByteArrayInputStream(formatMessage());
        smtp.data(source);

        smtp.quit();
        } catch (Exception e) {
            // On any failure the connection is dropped, errors raised while dropping it are
            // ignored, and the original exception is rethrown to the caller.
            try {
                smtp.dropConnection();
            } catch (Exception ignored) {
            }
            throw e;
        }
        if (log != null)
        	log.debug("Email has been sent successfully");
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean wasAuthRequired() {
        return wasAuthRequired;
    }



    public static void main(String[] args) {
        // Arguments: [host [port]], so that it can be tried against a server on this machine.
        SMTPProvider sp = new SMTPProvider(args.length > 0 ? args[0] : "mail.example", args.length > 1 ? Integer.parseInt(args[1]) : 25, false, "user@mail.example", "message", "test\ntest2\ntest3\nEND", "user@mail.example", "test");
        sp.setAuthMethod(SMTPProvider.AUTH_PLAIN);
        sp.setUsername("user@mail.example");
        sp.setPassword("password");
        try {
            sp.send();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Optional; when it is left null, send() skips every log call.
     */
    public void setLog(Log log) {
        this.log = log;
    }

    public int getSmtpPort() {
        return this.smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }
}
