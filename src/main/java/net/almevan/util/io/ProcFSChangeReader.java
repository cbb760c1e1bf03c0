package net.almevan.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.log.Log;

/**
 * reads the changes to the filesystem from /proc/fschange (or the file the
 * s2s.realtime.fschange_file setting names) and queues them for the
 * registered listen paths.
 * 
 */
public class ProcFSChangeReader extends Thread {

	/**
	 * A String marker, not an event. Listener queues are raw lists that can hold both this and
	 * DirChangeEvent objects.
	 */
	public static final String BUFFER_FULL = "BUFFER_FULL";
	private Map listenPaths = null;
	private static ProcFSChangeReader changeReader = null;

	/**
	 * logger instance
	 */
	private Log log;

	/**
	 * One reader per process, created lazily under the class lock.
	 */
	public static synchronized ProcFSChangeReader getInstance() {
		if (changeReader == null) {
			changeReader = new ProcFSChangeReader();
		}
		return changeReader;
	}

	private ProcFSChangeReader() {
		log = Log.getLogFor(this.getClass());
		this.setName("ProcFSChangeReader");
		// The map is synchronized, yet iterating it still needs an explicit lock on the map, as
		// the error path does.
		listenPaths = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * listenPath is matched by string prefix and becomes the event's rootDir. Consumers must lock
	 * the list itself while reading it.
	 */
	public void addListenPath(String listenPath, List list) {
		listenPaths.put(listenPath, list);
	}

	public void removeListenPath(String listenPath) {
		listenPaths.remove(listenPath);
	}

	public void run() {
		FileInputStream inputStream = null;
		try {
			new ArrayList();
			DirChangeEvent lastEvent = null;
			//
			// Open the file
			//
			inputStream = new FileInputStream(FRPGlobals.getInstance().getRealtimeFSChangeFile());
			//
			// Get the file channel
			//
			FileChannel fileChannel = inputStream.getChannel();
			//
			// Create a buffered reader to read each line from the file
			//
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			//
			// Loop until we have been interrupted by the framework
			//
			while (!isInterrupted()) {
				//
				// Read the line of data
				//
				String data = in.readLine();
				//
				// If we are not registered to receive FS events, we gracefully
				// ignore
				// events we get.
				//
				if (listenPaths.isEmpty()) {
					// Lines read while no path is registered are dropped, not buffered.
					continue;
				}
				if (data == null) {
					//
					// No more data, rewind to the start of the file
					//
					fileChannel.position(0);
					// Resetting lastEvent keeps the first event after the rewind from being taken
					// as a duplicate.
					lastEvent = null;
					continue;
				}

				//
				// Get the FS event
				//
				DirChangeEvent changeEvent = null;
				try {
					changeEvent = parseEvent(data);
				} catch (Exception exception) {
					// Any parse failure lands here, including a missing token, a relative-path
					// error or the buffer overflow report.
					log.debug(exception.getMessage());
					//
					// signal the error to every registered listen path
					//
					synchronized (listenPaths) {
						// Iterating a synchronized map requires holding its lock; each queue gets
						// the marker under its own lock.
						for (Iterator paths = listenPaths.values().iterator(); paths.hasNext();) {
							List list = (List) paths.next();
							synchronized (list) {
								list.add(BUFFER_FULL);
							}
						}
					}
				}
				//
				// check if changeEvent is null or is the same one as the
				// last one - we ignore it !!
				//
				if (changeEvent == null || (lastEvent != null && changeEvent.equals(lastEvent)))
					continue;
				//
				// Queue the event for the listen path it belongs to
				//
				List list = (List) listenPaths.get(changeEvent.getRootDir());
				// rootDir was one of the map keys when parsed; the path may have been removed
				// since, in which case the event is dropped.
				if (list == null)
					continue;
				synchronized (list) {
					list.add(changeEvent);
					// Only queued events count for duplicate suppression, so two identical lines
					// in a row, such as repeated WRITEs of one file, give one event.
					lastEvent = changeEvent;
				}
			}
			// Reached only after an interrupt.
			in.close();
		} catch (Exception e) {
			// Any other failure, such as the events file failing to open, is logged and ends the
			// thread.
			log.error(e.getMessage());
			return;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public void interrupt() {
		log.debug("Interrupting " + getName() + " Stop requested: " + FRPRuntime.isStopRequestPending());
		super.interrupt();
	}

	private DirChangeEvent parseEvent(String data) throws Exception {
		int event = 0;
		String path1 = null;
		String path2 = null;
		String path = null;

		// Each line holds tab-separated fields: the event type, then one path, or two for RENAME.
		StringTokenizer tokenizer = new StringTokenizer(data, "\t");
		if (!tokenizer.hasMoreTokens()) {
			return null;
		}
		// Event types are matched case-insensitively.
		String eventType = tokenizer.nextToken().toUpperCase();

		if (eventType.equals("MOUNT")) {
			return null;
		} else if (eventType.equals("UMOUNT")) {
			return null;
		} else if (eventType.equals("UMOUNT_REQ")) {
			return null;
		} else if (eventType.equals("CHMOD")) {
			// see if the realtime ACL support is enabled
			if (!FRPGlobals.getInstance().isRealtimeAcl())
				return null;
			event = DirChangeEvent.FILE_MODIFIED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("CHOWN")) {
			// see if the realtime ACL support is enabled
			if (!FRPGlobals.getInstance().isRealtimeAcl())
				return null;
			event = DirChangeEvent.FILE_MODIFIED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("WRITE")) {
			event = DirChangeEvent.FILE_MODIFIED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("TRUNCATE")) {
			event = DirChangeEvent.FILE_MODIFIED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("RENAME")) {
			event = DirChangeEvent.FILE_RENAMED;
			path1 = tokenizer.nextToken();
			// RENAME carries the old path, then the new path. A missing token throws and is
			// handled as a parse error.
			path2 = tokenizer.nextToken();
		} else if (eventType.equals("UNLINK")) {
			event = DirChangeEvent.FILE_REMOVED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("CREATE")) {
			// ignore this event..
			return null;
		} else if (eventType.equals("MKDIR")) {
			event = DirChangeEvent.FILE_ADDED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("RMDIR")) {
			event = DirChangeEvent.FILE_REMOVED;
			path1 = tokenizer.nextToken();
		} else if (eventType.equals("ERROR")) {
			// Any other ERROR text leaves event at 0 and path1 null, so the line is dropped below.
			if (tokenizer.nextToken().equals("buffer full")) {
				throw new Exception("fschange buffer overflow");
			}
		}
		// After this block path2 holds the name reported as filename, and path1 holds the old name
		// or null.
		if (event == DirChangeEvent.FILE_RENAMED) {
			if ((path = this.belongsToListenPath(path2)) == null) {
				//
				// We do not recognize the new rename path, could be a
				// move to from an external path. If we recognize the
				// path1 then we alter th event to be a FILE_REMOVED
				// event only.
				//
				if ((path = this.belongsToListenPath(path1)) != null) {
					// A move out of the watched tree is reported as removal of the old name.
					event = DirChangeEvent.FILE_REMOVED;
					path2 = path1;
					path1 = null;
				} else {
					return null;
				}
			} else if ((path = this.belongsToListenPath(path1)) == null) {
				//
				// We do not recognize the old rename path, could be a
				// move from an external path. If we recognize the
				// path2 then we alter th event to be a FILE_ADDED
				// event only.
				//
				if ((path = this.belongsToListenPath(path2)) != null) {
					// A move into the watched tree is reported as addition of the new name.
					event = DirChangeEvent.FILE_ADDED;
					path1 = null;
				}
			} else if ((path = this.belongsToListenPath(path1)) == null && (path = this.belongsToListenPath(path2)) == null) {
				return null;
			}
		} else {
			if ((path = this.belongsToListenPath(path1)) == null) {
				return null;
			}
			// For other actions the single path becomes the reported filename.
			path2 = path1;
			path1 = null;
		}
		// Example: listen path "/data" and event path "/data/a/b.txt" give filename "a/b.txt".
		DirChangeEvent changeEvent = new DirChangeEvent(path, event, (path1 == null ? null : this.computeRelativePath(path, path1)), this.computeRelativePath(path, path2));
		return changeEvent;
	}

	private String belongsToListenPath(String path) {
		// events without a path belong to no listen path
		if (path == null) {
			return null;
		}
		String listenPath;
		synchronized (listenPaths) {
			for (Iterator iterator = listenPaths.keySet().iterator(); iterator.hasNext();) {
				listenPath = (String) iterator.next();
				// The path must equal the listen path or lie below it. With several matching keys,
				// the first in HashMap order wins.
				if (path.equals(listenPath) || path.startsWith(listenPath + File.separator)) {
					return listenPath;
				}
			}
		}
		return null;
	}

	private String computeRelativePath(String listenPath, String eventPath) {
		// remove trailing slash on event path
		if (eventPath.endsWith(File.separator)) {
			// Example: "/data/dir/" becomes "/data/dir" before the cut.
			eventPath = eventPath.substring(0, eventPath.length() - 1);
		}
		// the listen path itself has an empty relative path
		if (eventPath.length() <= listenPath.length()) {
			return "";
		}
		// remove initial slash and listen path folder ..
		return eventPath.substring(listenPath.length() + 1);
	}
}
