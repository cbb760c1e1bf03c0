/*
 * Checked exception for replication I/O failures, with or without a message.
 */
package net.almevan.frp.engine.replication;

public class ReplicationIOException extends Exception {

	public ReplicationIOException() {
		super();
	}

	public ReplicationIOException(String msg) {
		super(msg);
	}
}
