package net.almevan;

/**
 * <p>Title: System Exception Class</p>
 * Checked exception for failures of an underlying system service, such as the JMS topic used by
 * real-time replication.
 */
public class SystemException extends Exception {
    public SystemException() {
        super();
    }

    public SystemException(String msg) {
        super(msg);
    }
}
