/*
 * Holds the state of one outgoing file and relays its progress to an optional ReplicationCallback.
 * started() announces the current path, bytesTransfered reports counts, shouldStop polls for an
 * abort and completed() clears the current file. setPath must be called before started() for the
 * callback to receive the path.
 */
package net.almevan.frp.engine.replication;

public class FileSendHelper {
	private ReplicationCallback replCallback;

	private String path;
	private boolean isDir;
	private long bytesTransfered = 0;

	private long transmitedFileModificationDate;

	public FileSendHelper(ReplicationCallback callback) {
		this.replCallback = callback;
	}

	public void started() {
		if (this.replCallback != null) {
			this.replCallback.setCurrentFileTransfered(this.path);
		}
	}

	public void completed() {
		if (this.replCallback != null) {
			this.replCallback.clearCurrentFileTransfered();
		}
	}

	public void bytesTransfered(long txCount) {
		if (this.replCallback != null) {
			this.replCallback.bytesUploaded(txCount);
		}
		this.bytesTransfered += txCount;
	}

	/**
	 * With no callback set, the transfer is never asked to stop.
	 */
	public boolean shouldStop() {
		if (this.replCallback != null) {
			boolean stop = this.replCallback.shouldAbortFileTransfer();
			return stop;
		}
		return false;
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

	public long getTransmitedFileModificationDate() {
		return this.transmitedFileModificationDate;
	}

	public void setTransmitedFileModificationDate(long mdate) {
		this.transmitedFileModificationDate = mdate;
	}

}
