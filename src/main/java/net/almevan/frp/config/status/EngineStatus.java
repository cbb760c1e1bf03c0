/*
 * Mutable per-server record kept by EngineStatusManager: server ID, time of last contact in epoch
 * milliseconds, and online flag.
 */
package net.almevan.frp.config.status;

public class EngineStatus {
	private String serverID = null;
	/**
	 * Zero means no contact has been recorded yet, and access() skips the online notification in
	 * that case.
	 */
	private long lastAccessTime = 0;
	private boolean isOnline = false;
	
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	public String getServerID() {
		return serverID;
	}
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}
}
