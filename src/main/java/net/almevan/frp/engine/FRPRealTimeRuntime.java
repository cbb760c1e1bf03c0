/*
 * Holds process-wide real-time replication state in static fields: local and remote real-time job
 * names, pending disable requests and a runtime error flag. Most accessors synchronise on the
 * class. realtimeRuntimeError sets the flag once, saves the local job names and empties both job
 * sets; while it is set the add methods ignore names and isRealTimeReplEnabled reports false.
 * recoverRealtimeRuntimeError, run by a RealtimeRecovery thread, stops file system monitors,
 * closes the JMS connections, resets the embedded JMS service and stops all jobs before clearing
 * the flag.
 */
package net.almevan.frp.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.almevan.frp.engine.replication.JobLauncher;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisher;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriber;
import net.almevan.log.Log;
import net.almevan.util.Platform;
import net.almevan.util.mq.PublisherConnection;
import net.almevan.util.mq.SubscriberConnection;

public class FRPRealTimeRuntime {

	/**
	 * The ternary fills realTimeRuntimeClass; that field has no initializer, so the value set here
	 * survives its later declaration.
	 */
	static Log  log = net.almevan.log.Log.getLogFor(
			((FRPRealTimeRuntime.realTimeRuntimeClass == null) ? (FRPRealTimeRuntime.realTimeRuntimeClass = classForName("net.almevan.frp.engine.FRPRealTimeRuntime")) : FRPRealTimeRuntime.realTimeRuntimeClass)
			                                                );	

	/**
	 * TreeSet with natural ordering keeps names sorted and rejects a null name with
	 * NullPointerException.
	 */
	private static Set _local_realtime_jobs = new TreeSet();
	private static Set _remote_realtime_jobs = new TreeSet();
	private static Set _disable_realtime_requests = new TreeSet();

	/**
	 * Stays null until the first runtime error copies the local job names into it.
	 */
	private static List _jobs_to_restart = null;
	
	private static boolean realtimeRuntimeError = false;
	private static boolean shouldRecoverRealtimeRuntimeError = false;
	
	/**
	 * True only while recoverRealtimeRuntimeError is running; its finally always resets it.
	 */
	private static boolean recoveryState = false;


	/**
	 * Returns false when a runtime error is set, when the failed feature is "RT", or when the
	 * option is off. It also needs the Windows file system library, or a readable /proc/fschange
	 * (the s2s.realtime.fschange_file setting) on other systems.
	 */
	public static boolean isRealTimeReplEnabled() {
		
		
		
		if (realtimeRuntimeError)
			return false;
		
		String failed_feature = FRPRuntime.getFailedFeature();		
		if (failed_feature != null && failed_feature.equals("RT"))
			return false;			
		
		
		boolean res = FRPGlobals.getInstance().isRealtimeOptionEnabled();
		
		if (Platform.isWindows()) {
			boolean fileSystemLibrary = NativeLibLoader.isFileSystemLibLoaded();
	
			return res && fileSystemLibrary;
		
		} else {
			File f = new File(FRPGlobals.getInstance().getRealtimeFSChangeFile());
			if (f.exists() && f.canRead() && res) {
				return true;
			} else {
				return false;
			}
		}
	}	
	
	/**
	 * While the error flag is set, names are ignored, so the set stays empty until recovery clears
	 * the flag.
	 */
	public static synchronized void addRealtimeJob(String jobName) {
		
		if (!realtimeRuntimeError)
		_local_realtime_jobs.add(jobName);
	}



	public static synchronized void removeRealtimeJob(String jobName) {
		
		_local_realtime_jobs.remove(jobName);
	}




	public static synchronized boolean isRealtimeJob(String jobName) {
		
		boolean res =  _local_realtime_jobs.contains(jobName);
		
		return res;
	}
	

	
	/**
	 * Only a job currently in the local set can get a disable request; the nested synchronized
	 * call re-enters the lock this thread already holds.
	 */
	public static synchronized void requestRealtimeJobDisable(String jobName) {
		if (isRealtimeJob(jobName))
			_disable_realtime_requests.add(jobName);
	}
	public static synchronized void clearDisableRealtimeJobRequest(String jobName) {		
		_disable_realtime_requests.remove(jobName);
	}
	
	public static synchronized boolean isRealtimeJobDisableRequested(String jobName) {
		return _disable_realtime_requests.contains(jobName);
	}


	public static synchronized void addRemoteRealtimeJob(String jobName) {
		
		if (!realtimeRuntimeError)
		_remote_realtime_jobs.add(jobName);
	}



	public static synchronized void removeRemoteRealtimeJob(String jobName) {
		
		_remote_realtime_jobs.remove(jobName);
	}

	public static synchronized boolean isRemoteRealtimeJob(String jobName) {
		
		boolean res =  _remote_realtime_jobs.contains(jobName);			
			
		return res;
	}	


	/**
	 * Only the first call takes effect; later calls return at once, so if Engine.run first passes
	 * false, a later true cannot turn recovery on.
	 */
	public static synchronized void realtimeRuntimeError(boolean should_attempt_restart) {

		if (realtimeRuntimeError)
			return;
		
		log.warn( "Due to a system failure, realtime replication is temporarly disabled for all job");

		realtimeRuntimeError = true;
		
		shouldRecoverRealtimeRuntimeError = should_attempt_restart;
		
		_jobs_to_restart = new ArrayList(_local_realtime_jobs);
		
		_local_realtime_jobs.clear();
		_remote_realtime_jobs.clear();		

	}
	
	public static synchronized boolean isRealtimeRuntimeError() {
	
		return realtimeRuntimeError;
	}
	
	/**
	 * Not synchronized. If recovery is not allowed it returns at once, and each later five-minute
	 * attempt from Engine.run returns the same way.
	 */
	public static void recoverRealtimeRuntimeError() {
		
		if (!realtimeRuntimeError || !shouldRecoverRealtimeRuntimeError)
			return;
		
		log.debug( "!!! START OF REAL-TIME RECOVERY PROCEDURE !!!");
		
		recoveryState = true;
		
		try {
			
			log.debug( "REAL-TIME RECOVERY: Stopping all file system monitoring objects...");
			
			// Taken before the cache is cleared, so only monitors present at this moment are
			// stopped.
			Map cache = FRPRuntime.getSubCacheSnapshot("fsmon");
			FRPRuntime.clearSubCache("fsmon");

			Iterator i = cache.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				Object value = cache.get(key);

				// Entries are treated as publishers or subscribers; stop failures are ignored so
				// one monitor cannot end the sweep.
				if (value instanceof FileSystemEventPublisher) {

					try {
						((FileSystemEventPublisher)value).stop();
					} catch (Exception ig) {};
					
					log.debug("REAL-TIME RECOVERY: Stopped " + ((FileSystemEventPublisher)value).toString());
				} else {
					try {
						((FileSystemEventSubscriber)value).stop();
					} catch (Exception ig) {};
					
					log.debug("REAL-TIME RECOVERY: Stopped " + ((FileSystemEventSubscriber)value).toString());
					}
			
			}

			log.debug( "REAL-TIME RECOVERY: Stop of file system monitoring object completed.");
		
			log.debug( "REAL-TIME RECOVERY: Restarting JMS/DB layer...");
		
			try {
				SubscriberConnection.getInstance().close();
			} catch (Exception ig) { };
			try {
				PublisherConnection.getInstance().close();
			} catch (Exception ig) { };
			
			log.debug( "REAL-TIME RECOVERY: Closed current JMS/DB connectins.");			
			
			// A reset failure skips stopping jobs and clearing the flag, and the catch then blocks
			// all later attempts.
			EmbeddedJMSService.getInstance().reset();
			
			log.debug( "REAL-TIME RECOVERY: JMS/DB layer successfully restarted.");

			
			log.debug( "REAL-TIME RECOVERY: Stopping all jobs...");

			// Engine.run's loop hands runnable jobs to JobLauncher again on its later passes.
			JobLauncher.stopAllJobs();
			
			log.debug( "REAL-TIME RECOVERY: All jobs has been asked to stop; will be restarted shortly");

			// Only cleared after every step above succeeded; the add methods accept names again
			// from here.
			realtimeRuntimeError = false;

			log.debug( "!!! END REAL-TIME RECOVERY PPROCEDURE !!!");
			
		} catch (Throwable ex) {
			
			log.error( "Failed to recover from real-time module runtime error");
			shouldRecoverRealtimeRuntimeError = false;
			log.debug( "", ex);
		
		} finally {
			recoveryState = false;
		}
	}
	
	static Class realTimeRuntimeClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
