/*
 * Test harness that builds the directory watcher for the current platform, points it at one folder
 * and its subfolders, and registers itself as the listener. Every event and every path it is asked
 * to filter is printed to standard output.
 */
package net.almevan.util.io.test;

import java.io.File;
import java.io.IOException;

import net.almevan.util.Platform;
import net.almevan.util.io.DirChangeEvent;
import net.almevan.util.io.DirChangeEventListener;
import net.almevan.util.io.DirWatcher;
import net.almevan.util.io.LinDirWatcher;
import net.almevan.util.io.WinDirWatcher;

class DirWatcherTest implements DirChangeEventListener {

	private DirWatcher dw;

	public DirWatcherTest(String folder) throws IOException {
		// Windows is detected with isWindows() and Linux by an exact match of get_OS() against
		// "LINUX". Any other value throws, so no watcher is built.
		if (Platform.isWindows()) dw = new WinDirWatcher();
		else if (Platform.get_OS().equals("LINUX")) dw = new LinDirWatcher();
		else throw new IOException("Unsupported platform: " + Platform.get_OS());
		// bit mask of the watched change kinds
		int options = 275;
		// All configuration is applied here in the constructor, before start() can be called.
		dw.setWatchOptions(options);
		dw.setPath(folder);
		dw.setWatchSubDirs(true);
		dw.addListener(this);
	}

	public void start() throws IOException {
		dw.start();
	}

	public void stop() throws IOException {
		dw.stop();
	}

	// DirChangeEventListener implementation

	public void handle(DirChangeEvent event) {
		System.out.println("DirChangeEventListener.handle(): " + event);
	}

	/**
	 * Returns true for every count and every path, so no threshold and no file filter limits the
	 * events.
	 */
	public boolean checkEventsThreshold(int events_count) {
		return true;
	}

	public boolean accept(File pathname) {
		System.out.println(pathname);
		return true;
	}

	public void dirWatchError(String error) {
	}
}
