/*
 * Callbacks EngineStatusManager fires, with the server ID, when a server goes online or offline.
 */
package net.almevan.frp.config.status;

public interface EngineStatusChangeListener {
	public void serverOnline(String server);
	public void serverOffline(String server);
}
