/*
 * Subclasses FileSendHelper, passing null to its constructor; its callbacks do nothing, and
 * shouldStop always returns false.
 */
package net.almevan.frp.engine.replication.test;

import net.almevan.frp.engine.replication.FileSendHelper;

class MockFileSendHelper extends FileSendHelper {

	public MockFileSendHelper() {
		super(null);
	}

	public void bytesTransfered(long txCount) {
	}

	public void completed() {
	}

	public boolean shouldStop() {
		return false;
	}

	public void started() {
	}

}
