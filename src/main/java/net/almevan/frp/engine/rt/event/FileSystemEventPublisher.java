/*
 * Watches a root directory tree for file-system changes and publishes each accepted change as a
 * message on a topic, tagged with the root directory. The constructor wires a platform-specific
 * DirWatcher that calls accept to filter each path and handle to publish; start must run before
 * events flow, and stop closes the publisher and then the watchers. Paths that the replication
 * process itself is writing can be suppressed for a while through file and directory ignore maps,
 * whose entries hold an expiry time. Too many events or a watcher failure disables real-time mode
 * for the job, so the next replication falls back to a directory walk.
 */
package net.almevan.frp.engine.rt.event;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.almevan.SystemException;
import net.almevan.frp.engine.EmbeddedJMSService;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRealTimeRuntime;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.replication.ReplicationCallback;
import net.almevan.log.Log;
import net.almevan.util.Platform;
import net.almevan.util.io.DirChangeEvent;
import net.almevan.util.io.DirChangeEventListener;
import net.almevan.util.io.DirWatcher;
import net.almevan.util.io.LinDirWatcher;
import net.almevan.util.io.ProcFSChangeReader;
import net.almevan.util.io.WinDirWatcher;
import net.almevan.util.mq.Publisher;

/**
 * A publisher of real-time file-system events
 */
public class FileSystemEventPublisher implements DirChangeEventListener {

	private Log log = Log.getLogFor(getClass());

	public static final String TOPIC_NAME = "topic1";
	/**
	 * Lifetime of an ignore entry when it is added; TTL2 is the shorter grace lifetime set when an
	 * entry is released, so events arriving just after the write are still dropped.
	 */
	public static final int EVENT_IGNORE_TTL1 = 1000 * 60 * 60;// 1 hour
	public static final int EVENT_IGNORE_TTL2 = 1000 * 5;// 5 seconds

	private String jobID;
	private String rootDir;
	/**
	 * Maps a path to its expiry time in milliseconds; entries are not purged on expiry, they just
	 * stop matching in accept. Keys pass through normalizePath first.
	 */
	private Map filesToIgnore = Collections.synchronizedMap(new HashMap());
	/**
	 * A directory entry also covers every path below that directory; see accept.
	 */
	private Map dirsToIgnore = Collections.synchronizedMap(new HashMap());

	private DirWatcher watcher;
	private DirWatcher extWatcher = null;
	private Publisher publisher;

	/**
	 * Time of the most recent published event, shared by all publisher instances and guarded by
	 * the static synchronized accessors.
	 */
	private static long realtimeLastEventTime = 0;

	private ReplicationCallback replCallback;

	public FileSystemEventPublisher(String jobID, String rootDir) {
		this.jobID = jobID;
		this.rootDir = rootDir;
		this.publisher = new Publisher(TOPIC_NAME);
		publisher.setLog(log);

		// Windows uses one watcher with these options and, when ACL replication is on, a second
		// one; both feed this same listener and filter.
		if (Platform.isWindows()) {
			watcher = new WinDirWatcher();
			int options = 19;
			watcher.setWatchOptions(options);
			watcher.setPath(rootDir);
			watcher.setWatchSubDirs(true);
			watcher.addListener(this);
			watcher.setFileFilter(this);
			if (FRPGlobals.getInstance().isRealtimeAcl()) {
				// separate watcher for security (ACL) changes
				extWatcher = new WinDirWatcher();
				options = 256;
				extWatcher.setWatchOptions(options);
				extWatcher.setPath(rootDir);
				extWatcher.setWatchSubDirs(true);
				extWatcher.addListener(this);
				extWatcher.setFileFilter(this);
			}

		}

		else {
			// Other platforms use a single LinDirWatcher, with no watch options set.
			watcher = new LinDirWatcher();
			watcher.setLog(log);
			watcher.setPath(rootDir);
			watcher.setWatchSubDirs(true);
			watcher.addListener(this);
			watcher.setFileFilter(this);
		}
	}

	public void start() throws SystemException, IOException {
		try {
			// The publisher is set up before the watchers start, so the first events can be
			// published; the isWatching checks let start run again without restarting a running
			// watcher.
			this.publisher.setUp();
			if (!watcher.isWatching())
				this.watcher.start();
			if (this.extWatcher != null) {
				if (!this.extWatcher.isWatching())
					this.extWatcher.start();
			}

		}

		catch (SystemException syse) {
			// A setup or start failure raises the global runtime error flag, after which handle
			// drops every event; an IOException propagates without setting it.
			FRPRealTimeRuntime.realtimeRuntimeError(true);
			throw syse;
		}
	}

	public void stop() throws SystemException {
		// If watcher.stop throws, extWatcher is not stopped, and the IOException comes back as a
		// SystemException carrying only its text.
		this.publisher.close();
		try {
			this.watcher.stop();
			if (this.extWatcher != null)
				this.extWatcher.stop();
		}

		catch (IOException e) {
			throw new SystemException(e.toString());
		}
	}

	public void addFileToIgnore(String path) {
		path = normalizePath(path);
		// The entry expires one hour from now; adding the same path again just resets the expiry.
		long ignoreExpity = System.currentTimeMillis() + EVENT_IGNORE_TTL1;
		filesToIgnore.put(path, new Long(ignoreExpity));
	}

	public void removeFileToIgnore(String path, boolean addGracePeriod) {
		path = normalizePath(path);
		String key = path;
		if (filesToIgnore.containsKey(key)) {
			// With a grace period the entry stays for 5 more seconds instead of being removed, so
			// late events for the same write are still filtered; a path that was never added is
			// left alone.
			if (addGracePeriod) {
				long ignoreExpity = System.currentTimeMillis() + EVENT_IGNORE_TTL2;
				filesToIgnore.put(key, new Long(ignoreExpity));
			}

			else {
				filesToIgnore.remove(key);
			}
		}
	}

	/**
	 * Defaults to releasing with the grace period.
	 */
	public void removeFileToIgnore(String path) {
		removeFileToIgnore(path, true);
	}

	public void addFileToIgnore(List realtimeIgnoreList) {
		for (int i = 0; i < realtimeIgnoreList.size(); i++) {
			addFileToIgnore((String) realtimeIgnoreList.get(i));
		}
	}

	public void removeFileToIgnore(List realtimeIgnoreList) {
		for (int i = 0; i < realtimeIgnoreList.size(); i++) {
			removeFileToIgnore((String) realtimeIgnoreList.get(i));
		}
	}

	public void addDirToIgnore(String path) {
		path = normalizePath(path);
		long ignoreExpity = System.currentTimeMillis() + EVENT_IGNORE_TTL1;
		dirsToIgnore.put(path, new Long(ignoreExpity));
	}

	public void removeDirToIgnore(String path, boolean addGracePeriod) {
		path = normalizePath(path);
		String key = path;
		if (dirsToIgnore.containsKey(key)) {
			if (addGracePeriod) {
				long ignoreExpity = System.currentTimeMillis() + EVENT_IGNORE_TTL2;
				dirsToIgnore.put(key, new Long(ignoreExpity));
			}

			else {
				dirsToIgnore.remove(key);
			}
		}
	}

	public void removeDirToIgnore(String path) {
		removeDirToIgnore(path, true);
	}

	/**
	 * Locks this object, not the maps, so each clear is atomic only on its own map.
	 */
	public synchronized void clearIgnores() {
		this.filesToIgnore.clear();
		this.dirsToIgnore.clear();
	}

	// this method is used as a FileFilter by the directory watcher
	// we are using this method to filter out temporary file events and
	// events on files/folders that were changed by the FRP process and already
	// under process of propagating the changes to the target node.
	public boolean accept(File pathname) {

		// Only backslashes are converted here, so a path must equal a normalized ignore key
		// exactly, doubled slashes included.
		String path = pathname.getPath().replace('\\', '/');
		// The marker checks test only the upper-cased final name, so a marker in a parent
		// directory name does not filter the path.
		String pathUC = pathname.getName().toUpperCase();

		if (pathUC.indexOf(FileUtils.TEMP_FILE_CODE) > -1) {
			if (FRPGlobals.getInstance().getRealtimeTraceEvents())
				log.debug("Realtime Filter: file is FRP temporary file: " + pathname);
			return false;
		}

		if (pathUC.indexOf(FileUtils.RENAMED_FILE_CODE) > -1) {
			if (FRPGlobals.getInstance().getRealtimeTraceEvents())
				log.debug("Realtime Filter: file is FRP temporary file: " + pathname);
			return false;
		}

		if (pathUC.indexOf(FileUtils.BACKUP_FILE_CODE) > -1) {
			if (FRPGlobals.getInstance().getRealtimeTraceEvents())
				log.debug("Realtime Filter: file is FRP temporary file: " + pathname);
			return false;
		}
		
		
		if (pathUC.indexOf(FileUtils.DSYNC_PREFIX) > -1) {
			if (FRPGlobals.getInstance().getRealtimeTraceEvents())
				log.debug("Realtime Filter: file is FRP temporary file: " + pathname);
			return false;
		}

		String key = path;
		// An expired entry falls through and the path is accepted, but the entry stays in the map.
		if (filesToIgnore.containsKey(key)) {
			long expiry = ((Long) filesToIgnore.get(key)).longValue();
			if (System.currentTimeMillis() < expiry) {
				if (FRPGlobals.getInstance().getRealtimeTraceEvents())
					log.debug("Realtime Filter: change made by FRP: " + pathname);
				return false;
			}
		}

		// Iterating a synchronized map's key set requires holding the map's lock, or a concurrent
		// add or remove could break the iteration.
		synchronized (dirsToIgnore) {
		for (Iterator ignoreDirs = dirsToIgnore.keySet().iterator(); ignoreDirs.hasNext();) {
			key = (String) ignoreDirs.next();
			// Matches the directory itself or anything under it at a slash boundary: key /data/a
			// matches /data/a and /data/a/x but not /data/ab.
			if (path.equals(key) || path.startsWith(key.endsWith("/") ? key : key + "/")) {
				long expiry = ((Long) dirsToIgnore.get(key)).longValue();
				if (System.currentTimeMillis() < expiry) {
					if (FRPGlobals.getInstance().getRealtimeTraceEvents())
						log.debug("Realtime Filter: change made by FRP: " + pathname);
					return false;
				}
			}
		}
		}

		return true;
	}

	public void handle(DirChangeEvent event) {

		// Once the runtime error flag is set, events are dropped here without reaching the
		// replication callback.
		if (FRPRealTimeRuntime.isRealtimeRuntimeError()) {
			log.error("Realtime module runtime error - discarding file-system event: " + event);
			return;
		}

		Map msgProps = new HashMap();
		msgProps.put("rootDir", rootDir);
		try {
			if (FRPGlobals.getInstance().getRealtimeTraceEvents())
				log.debug("Publishing realtime file-system event: " + event);
			publisher.publish(event, msgProps);
			
			// Recorded only after a successful publish.
			setRealtimeLastEventTime(System.currentTimeMillis());
			
			// throttle publishing by the configured write interval
			try {
				// Sleeping here blocks the watcher thread that called handle, which spaces out
				// publishing; an interrupt or any other exception from the sleep is ignored.
				Thread.sleep(FRPGlobals.getInstance().getRealtimeEventWriteInterval());
			} catch (Exception e) {
			}
		}

		catch (SystemException e) {
			log.error("Failed to publish realtime file-system event: " + event);
			// A publish failure sets the same flag as a failed start, so later events are
			// discarded by the check at the top.
			FRPRealTimeRuntime.realtimeRuntimeError(true);
		}

		// Reached after a publish failure too, so the callback still sees the event.
		if (replCallback != null) {
			replCallback.setLastRealtimeEvent(event);
		}
	}

	/**
	 * Converts backslashes, then collapses only the first triple-slash run and after that the
	 * first double slash: a//b//c becomes a/b//c.
	 */
	private String normalizePath(String path) {
		path = path.replace('\\', '/');
		StringBuffer sb = new StringBuffer(path);
		int i = sb.indexOf("///");
		if (i != -1)
			sb.replace(i, i + 3, "/");
		i = sb.indexOf("//");
		if (i != -1)
			sb.replace(i, i + 2, "/");
		return sb.toString();
	}

	public String getRootDir() {
		return rootDir;
	}

	public String getJobID() {
		return jobID;
	}

	public void setReplCallback(ReplicationCallback replCallback) {
		this.replCallback = replCallback;
	}

	/**
	 * A threshold of 0 disables the check. With a threshold of 1000, a count of 1001 disables
	 * real-time for the job, removes the remote real-time job and returns false; a count of 1000
	 * returns true.
	 */
	public boolean checkEventsThreshold(int eventsCount) {

		int threshold = FRPGlobals.getInstance().getRealtimeEventsThreshold();
		if ((threshold != 0) && (eventsCount > FRPGlobals.getInstance().getRealtimeEventsThreshold())) {
			log.warn("Received " + eventsCount + " events while real-time threshold set to " + threshold);
			log.warn("Realtime events threshold exceeded, next replication will be based on DIR_WALK.");
			FRPRealTimeRuntime.requestRealtimeJobDisable(this.getJobID());
			FRPRealTimeRuntime.removeRemoteRealtimeJob(this.getJobID());
			return false;
		}

		return true;
	}

	/**
	 * Takes the same disabling steps as an exceeded event threshold.
	 */
	public void dirWatchError(String text) {
		log.warn("Failed to fetch file system changes from the underlaying O/S, next replication will be based on DIR_WALK.");
		FRPRealTimeRuntime.requestRealtimeJobDisable(this.getJobID());
		FRPRealTimeRuntime.removeRemoteRealtimeJob(this.getJobID());
	}

	public static synchronized long getRealtimeLastEventTime() {
		return realtimeLastEventTime;
	}

	public static synchronized void setRealtimeLastEventTime(long realTimeLastEventTime) {
		FileSystemEventPublisher.realtimeLastEventTime = realTimeLastEventTime;
	}

	/**
	 * Manual harness: starts the embedded JMS service (plus the proc-fs change reader off
	 * Windows), a publisher and subscriber for each of two directories, then prints pulled events
	 * every 6 seconds without end.
	 */
	public static void main(String[] args) throws Exception {

		String jobId = "job_19191919";
		// Both directories come from the arguments only when at least two are given; otherwise
		// both defaults apply.
		String rootDir1 = args.length > 1 ? args[0] : "c:\\test\\source";
		String rootDir2 = args.length > 1 ? args[1] : "c:\\test\\target";

		// what the engine starts for real-time replication
		EmbeddedJMSService.getInstance().run();
		if (!Platform.isWindows())
			ProcFSChangeReader.getInstance().start();

		FileSystemEventPublisher publisher1 = new FileSystemEventPublisher(jobId, rootDir1);
		publisher1.start();
		FileSystemEventPublisher publisher2 = new FileSystemEventPublisher(jobId, rootDir2);
		publisher2.start();

		FileSystemEventSubscriber subscriber1 = new FileSystemEventSubscriber(jobId, rootDir1);
		subscriber1.start(false);
		FileSystemEventSubscriber subscriber2 = new FileSystemEventSubscriber(jobId, rootDir2);
		subscriber2.start(false);

		while (true) {

			List events = subscriber1.pullEvents();

			if (events.size() != 0)
				System.out.println("Subscsriber 1 got " + events.size() + " file system events: ");

			for (int i = 0; i < events.size(); i++) {
				System.out.println(events.get(i));
			}

			events = subscriber2.pullEvents();

			if (events.size() != 0)
				System.out.println("Subscsriber 2 got " + events.size() + " file system events: ");

			for (int i = 0; i < events.size(); i++) {
				System.out.println(events.get(i));
			}

			System.gc();
			System.runFinalization();

			Thread.sleep(6000);
		}

	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FileSystemEventPublisher[");
		buffer.append("jobID = ").append(jobID);
		buffer.append(", rootDir = ").append(rootDir);
		buffer.append("]");
		return buffer.toString();
	}

}
