/*
 * Holds the state of one incoming file: its path, directory flag, a deferred link target and the
 * sender's modification time. It passes each byte count on to an optional ReplicationCallback.
 */
package net.almevan.frp.engine.replication;

public class FileRecvHelper {

	private String path;
	private boolean isDir;
	private String differedLink = null;
	private ReplicationCallback replCallback;
	private long bytesTransfered = 0;

	private long transmitedFileModificationDate;

	public FileRecvHelper(ReplicationCallback callback) {
		this.replCallback = callback;
	}

	public String getDifferedLink() {
		return differedLink;
	}

	public void setDifferedLink(String differedLink) {
		this.differedLink = differedLink;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Reports the count to the callback first, when one is set, then adds it to the local total; a
	 * null callback only skips the reporting.
	 */
	public void bytesTransfered(long txCount) {
		if (this.replCallback != null) {
			this.replCallback.bytesDownloaded(txCount);
		}

		this.bytesTransfered += txCount;
	}

	public long getTransmitedFileModificationDate() {
		return this.transmitedFileModificationDate;
	}

	public void setTransmitedFileModificationDate(long mdate) {
		this.transmitedFileModificationDate = mdate;
	}

}
