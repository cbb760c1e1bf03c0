/*
 * Tracks whether each engine server is online from the time of its last contact. Callers report
 * contact through access(), which creates the entry, marks it online, and fires serverOnline to
 * listeners when a known server returns from offline. A background thread started by the first
 * getInstance() call checks every minute, marks servers silent for more than two minutes offline,
 * and fires serverOffline. Both paths change entries and call listeners while holding the
 * manager's monitor.
 */
package net.almevan.frp.config.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class EngineStatusManager {
	private static EngineStatusManager engineStatusManager = null;
	private Map statusEntries = null;
	private List statusChangeListeners = null;
	
	private Log log = Log.getLogFor(getClass());

	private EngineStatusManager() {
		statusEntries = new HashMap();
		statusChangeListeners = new ArrayList();
		addStatusChangeListener(new EngineStatusChangeNotifier());
		SetOfflineThread offlineThread = new SetOfflineThread();
		offlineThread.start();
	}

	public synchronized static EngineStatusManager getInstance() {
		if (engineStatusManager == null) {
			engineStatusManager = new EngineStatusManager();
		}
		return engineStatusManager;
	}

	/**
	 * Unknown server IDs, including null, count as offline; this read takes no lock.
	 */
	public boolean isServerOnline(String serverID) {
		EngineStatus engineStatus = (EngineStatus) statusEntries.get(serverID);
		if (engineStatus == null) return false;
		return engineStatus.isOnline();
	}

	/**
	 * Example: the first access only records the time; after more than two minutes of silence the
	 * thread sets the server offline, and the next access sees offline with a nonzero time and
	 * notifies listeners before the time and flag are updated.
	 */
	public synchronized void access(String computerID) {
		EngineStatus engineStatus = (EngineStatus)statusEntries.get(computerID);
		if (engineStatus == null) {
			engineStatus = new EngineStatus();
			engineStatus.setServerID(computerID);
			statusEntries.put(computerID, engineStatus);
		}
		if (engineStatus.isOnline() == false && engineStatus.getLastAccessTime() != 0) {
			// only notify the listeners if the status was false and the last access time was not 
			// initial
			notifyStatusChangeOnline(computerID);
		}		
		engineStatus.setLastAccessTime(System.currentTimeMillis());
		engineStatus.setOnline(true);
	}
	
	private void notifyStatusChangeOnline(String computerID) {
		Iterator iter = statusChangeListeners.iterator();
		while (iter.hasNext()) {
			EngineStatusChangeListener statusChangeListener = 
				(EngineStatusChangeListener)iter.next();
			statusChangeListener.serverOnline(computerID);
		}
	}
	
	private void notifyStatusChangeOffline(String computerID) {
		Iterator iter = statusChangeListeners.iterator();
		while (iter.hasNext()) {
			EngineStatusChangeListener statusChangeListener = 
				(EngineStatusChangeListener)iter.next();
			statusChangeListener.serverOffline(computerID);
		}
	}
	
	public void addStatusChangeListener(EngineStatusChangeListener statusChangeListener) {
		statusChangeListeners.add(statusChangeListener);
	}
	
	class SetOfflineThread extends Thread {

		private static final long ONLINE_THRESHOLD = 2 * 60 * 1000;
	
		private boolean interrupted = false;
		
		/**
		 * Only sets the flag without interrupting the thread, so the loop ends after its current
		 * one-minute pause.
		 */
		public void interrupt() {
			interrupted = true;
		}
		
		public SetOfflineThread() {
			setName("SetOfflineThread");
		}
				
		public void run() {
			// every minute wake up and check to see if there are non responding clients
			while (!interrupted) {
				synchronized (EngineStatusManager.this) {
				Iterator iter = statusEntries.values().iterator();
				while (iter.hasNext()) {
					EngineStatus engineStatus = (EngineStatus)iter.next();
					long diff = System.currentTimeMillis() - engineStatus.getLastAccessTime();
					// if the benchmark for "server down" has been crossed set server offline
					if (diff > ONLINE_THRESHOLD && engineStatus.isOnline()) {
						engineStatus.setOnline(false);
						notifyStatusChangeOffline(engineStatus.getServerID());
						log.debug(
							"Set server " + 
							engineStatus.getServerID() + " status offline");
					}
				}
			
				}
				// Sleeps outside the synchronized block so access() is not blocked during the
				// pause.
				Utils.pause(60 * 1000L);
			}
		}
	}	
}
