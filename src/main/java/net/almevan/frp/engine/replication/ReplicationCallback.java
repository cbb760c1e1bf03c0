/*
 * Receives events from a replication run: per-file results, byte progress in each direction, the
 * current file and the latest directory change, plus two stop queries; shouldAbortFileTransfer is
 * polled by FileSendHelper.shouldStop.
 */
package net.almevan.frp.engine.replication;

import net.almevan.util.io.DirChangeEvent;

public interface ReplicationCallback {

	public void fileSkiped() throws Exception;

	public void fileUploaded(String path, long size, boolean isDir, long modificationTime) throws Exception;

	public void fileDownloaded(String path, long size, boolean isDir, long modificationTime) throws Exception;

	public boolean shouldStop();

	public void setCurrentFileTransfered(String path);

	public void clearCurrentFileTransfered();

	public void setLastRealtimeEvent(DirChangeEvent event);

	public boolean shouldAbortFileTransfer();

	public void bytesUploaded(long count);

	public void bytesDownloaded(long count);
}
