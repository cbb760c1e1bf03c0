package net.almevan.frp.engine.replication.bytesync;

/**
 * Thrown when a differential transfer cannot be done and the whole file should be sent instead.
 */
public class AbortByteSyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbortByteSyncException() {
		super();
	}

	public AbortByteSyncException(String message) {
		super(message);
	}

}
