/*
 * Checked exception for application-level failures; its four constructors only pass an optional
 * message and cause up to Exception.
 */
package net.almevan;

/**
 * <p>Title: Application Exception Class</p>
 */
public class ApplicationException extends Exception {
    public ApplicationException() {
        super();
    }

    public ApplicationException(String msg) {
        super(msg);
    }

    public ApplicationException(Throwable inner) {
        super(inner);
    }

    public ApplicationException(String msg, Throwable inner) {
        super(msg, inner);
    }
}
