/*
 * Stand-in for Columba Ristretto's org.columba.ristretto.smtp.SMTPException (not served by any
 * registry), with only the members this project calls.
 */
package org.columba.ristretto.smtp;

/**
 * A 4xx/5xx (or otherwise unexpected) SMTP reply; the message is the server's reply text,
 * code included, e.g. "502 5.5.1 Command unimplemented".
 */
public class SMTPException extends Exception {

    public SMTPException(String message) {
        super(message);
    }
}
