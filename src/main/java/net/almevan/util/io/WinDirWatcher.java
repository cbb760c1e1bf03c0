/*
 * Watches a Windows folder through native calls and turns the changes it reports into lists of
 * DirChangeEvent passed to fireEvents. start opens a native directory handle, sizes a byte buffer
 * and starts a background thread. That thread repeatedly calls readDirectoryChanges; during each
 * call the native side fills nativeResults through addNativeResult, and the thread then converts,
 * filters and fires the results before clearing the list. stop clears the watching flag, makes a
 * throwaway change in the folder so the blocked read returns, waits for the thread to end and
 * closes the handle.
 */
package net.almevan.util.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.acl.AclManager;
import net.almevan.frp.engine.acl.AclManagerFactory;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.win32.FileIO;

public class WinDirWatcher extends DirWatcher {

    public static final int NOTIFY_CHANGE_FILE_NAME = 0x01;
    public static final int NOTIFY_CHANGE_DIR_NAME = 0x02;
    public static final int NOTIFY_CHANGE_ATTRIBUTES = 0x04;
    public static final int NOTIFY_CHANGE_SIZE = 0x08;
    public static final int NOTIFY_CHANGE_LAST_WRITE = 0x10;
    public static final int NOTIFY_CHANGE_LAST_ACCESS = 0x20;
    public static final int NOTIFY_CHANGE_CREATION = 0x40;
    public static final int NOTIFY_CHANGE_SECURITY = 0x100;
    private static final int INVALID_HANDLE_VALUE = -1;
    /**
     * Compared with the difference of the getTime() values of two event timestamps: a modify on a
     * file coming sooner than this after an add on the same file is dropped.
     */
    private static final int MODIFY_MIN_TIME_INTERVAL = 20;
    /**
     * Zero means start picks a size from the global settings; any other value is used as given.
     */
    private int bufferSize = 0;
    private byte[] buffer;
    private long directoryHandle;
    /**
     * Filled by native code through addNativeResult while readDirectoryChanges runs, and emptied
     * by the thread after each read.
     */
    private List nativeResults = new ArrayList();
    private Thread watcherThread;

    static {
        // The library path is resolved against the process working directory; if loading fails,
        // class initialisation fails.
        String dllPath = new File("lib/almevan_filesystem32.dll").getAbsolutePath();
        System.load(dllPath);
    }

    public WinDirWatcher() {
        log = Log.getLogFor(getClass());
        // All eight change kinds are watched by default, so the directory-modify filter in
        // makeEvents stays off unless the attribute and security bits are both cleared.
        watchOptions = NOTIFY_CHANGE_FILE_NAME | NOTIFY_CHANGE_DIR_NAME | NOTIFY_CHANGE_LAST_WRITE | NOTIFY_CHANGE_LAST_ACCESS | NOTIFY_CHANGE_SIZE | NOTIFY_CHANGE_ATTRIBUTES | NOTIFY_CHANGE_CREATION | NOTIFY_CHANGE_SECURITY;
    }

    /**
     * Starts watching the folder in a background thread.
     */
    public void start() throws IOException {
        // Validates whether folder exists
        File folder = new File(path);
        if (!folder.exists()) {
            throw new IOException("Folder \"" + folder + "\" does not exist.");
        }

        // Try to open the folder
        directoryHandle = createFile(this.log, path);
        if (directoryHandle == INVALID_HANDLE_VALUE) {
            throw new IOException("Could not open folder " + folder);
        }

        int bufferSize = this.getBufferSize();

        if (bufferSize == 0) {

            // Builds the drive root, for example "C:\data" gives "C:\"; paths starting with a
            // backslash take the else branch and never use it.
            String diskName = path.substring(0, path.indexOf(':') + 1) + "\\";

            if (!path.startsWith("\\")) {

                int dt = 0;

                dt = FileIO.getDriveType(diskName);

                // 4: network drive
                if (dt != 4) {
                    // The setting is multiplied by 1024, so a setting of 64 gives a 65536-byte
                    // buffer.
                    bufferSize = FRPGlobals.getInstance().getRealtimeEventBufferSize() * 1024;
                } else {
                    bufferSize = FRPGlobals.getInstance().getRealtimeEventBufferSizeForNetworkDrive() * 1024;
                }
            } else {
                // Paths starting with a backslash, such as UNC shares, always get the
                // network-drive size.
                bufferSize = FRPGlobals.getInstance().getRealtimeEventBufferSizeForNetworkDrive() * 1024;
            }
        }

        buffer = new byte[bufferSize];

        // Read once here, so later changes to the setting do not affect a running thread.
        final int eventsReadInterval = FRPGlobals.getInstance().getRealtimeEventsReadInterval();

        watcherThread = new Thread(new Runnable()   {

            public void run() {
                while (isWatching()) {

                    try {

                        // Blocks until the native read returns; the change records arrive through
                        // addNativeResult, not through the return value.
                        readDirectoryChanges(log, directoryHandle, watchSubDirs, watchOptions, buffer);
                        log.debug("Watcher for path " + path + " recieved " + nativeResults.size() + " events from Windows");

                        // An empty result after stop is the expected wake-up from the dummy
                        // change, so the loop just ends. An empty result while still watching is
                        // treated as a failed read: the error is fired, and the handle is closed
                        // and marked invalid so stop does not close it a second time.
                        if ((nativeResults.size() == 0) || !isWatching()) {
                            if (!isWatching()) {
                                break;
                            }
                            log.error("Failed to read real-time directory changes from Windows - changes may have been discard");
                            fireError();
                            closeHandle(log, directoryHandle);
                            directoryHandle = INVALID_HANDLE_VALUE;
                            break;
                        }

                        List events = makeEvents(nativeResults);
                        fireEvents(events);
                        Utils.pause(eventsReadInterval);
                    } finally {
                        // Clearing in finally means the next read starts from an empty list, even
                        // after a break.
                        nativeResults.clear();
                    }
                }
            }
        }, "WinDirWatcher");

        // The flag is set before the thread starts so the loop's first isWatching check passes.
        setWatching(true);
        watcherThread.start();
        if (log != null) {
            log.debug("Started DirWatcher for path: " + path);
        }
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Pairs each rename-old entry with the entry after it and drops three kinds of redundant
     * events. lastEvent moves only on events that are kept, so every comparison is against the
     * last event actually returned.
     */
    private List makeEvents(List actionInfos) {
        int actionInfoCount = actionInfos.size();
        List events = new ArrayList(actionInfoCount);
        DirChangeEvent lastEvent = null;

        for (int i = 0; i < actionInfoCount; i++) {

            DirChangeEvent event = null;
            FileActionInfo actionInfo = (FileActionInfo) actionInfos.get(i);

            // 4: renamed (old name), followed by the entry with the new name
            if (actionInfo.getAction() == 4) {
                // A rename-old entry at the very end has no partner, so event stays null and the
                // entry is skipped.
                if (i + 1 < actionInfoCount) {
                    i++;
                    FileActionInfo newActionInfo = (FileActionInfo) actionInfos.get(i);
                    event = new DirChangeEvent(path, actionInfo.getAction(), actionInfo.getFileName(), newActionInfo.getFileName());
                }
            } else {
                // Events other than renames carry a null old name and the reported name as the new
                // one.
                event = new DirChangeEvent(path, actionInfo.getAction(), null, actionInfo.getFileName());
            }

            if (event == null) {
                continue;
            }

            // discard modify events (3) on directories unless attribute or
            // security changes are watched
            if (event.getAction() == 3 && (watchOptions & NOTIFY_CHANGE_ATTRIBUTES) == 0 && (watchOptions & NOTIFY_CHANGE_SECURITY) == 0) {
                // Reported names are relative to the watched folder.
                File dir = new File(path, event.getFilename());
                if (dir.isDirectory()) {
                    if (FRPGlobals.getInstance().getRealtimeTraceEvents() && log != null) {
                        log.debug("Discard DIR_MODIFIED event: " + event);
                    }
                    continue;
                }
            }

            // discard events identical to the previous one
            if (lastEvent != null && event.equals(lastEvent)) {
                if (FRPGlobals.getInstance().getRealtimeTraceEvents() && log != null) {
                    log.debug("Discard redundant event: " + event);
                }
                continue;
            }

            // discard modify events (3) that follow an added event (1) on the
            // same file within a certain time interval
            if (lastEvent != null && event.getFilename().equals(lastEvent.getFilename())) {
                // Example: an add at 100 and a modify at 115 differ by 15, which is less than 20,
                // so the modify is dropped; a modify at 120 differs by 20 and is kept.
                if (lastEvent.getAction() == 1 && event.getAction() == 3 && event.getTimestamp().getTime() - lastEvent.getTimestamp().getTime() < MODIFY_MIN_TIME_INTERVAL) {
                    if (FRPGlobals.getInstance().getRealtimeTraceEvents() && log != null) {
                        log.debug("Discard redundant event: " + event);
                    }
                    continue;
                }
            }

            events.add(event);
            lastEvent = event;
        }
        return events;
    }

    public void stop() throws IOException {
        if (log != null) {
            log.debug("Attemp to stop DirWatcher for path: " + path);
        }
        // This must happen before the dummy change, so the thread sees false as soon as its read
        // returns and breaks out.
        setWatching(false);

        makeDummyDirChange();

        // Polls every millisecond until the thread ends; interrupts are swallowed and polling
        // continues.
        while (watcherThread.isAlive()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        // The handle may already be invalid if the thread closed it after a failed read.
        if (directoryHandle != INVALID_HANDLE_VALUE) {
            closeHandle(log, directoryHandle);
            directoryHandle = INVALID_HANDLE_VALUE;
        }

        if (log != null) {
            log.debug("DirWatcher stopped watching path: " + path);
        }
    }

    /**
     * Tries to make a change directly in the watched folder.
     * This will allow to unblock the <code>readDirectoryChanges</code> call
     * made in thread and to get out quicker of it.
     */
    private void makeDummyDirChange() {
        try {
            File watchedFolder = new File(path);
            if (watchedFolder.exists()) {
                File dummyFile = new File(watchedFolder, "frp-dir-watcher-dummy");
                // Creating and then deleting this file makes a name change that the native read
                // reports; with real-time ACL enabled, reapplying the file's own ACL also makes a
                // security change.
                dummyFile.createNewFile();

                // Re-apply the ACL of the dummy file so that a security change is also made
                if (FRPGlobals.getInstance().isRealtimeAcl()) {
                    AclManager aclManager = AclManagerFactory.getAclManager();
                    try {
                        String acl = aclManager.getAclData(dummyFile.getAbsolutePath());
                        aclManager.setAclData(dummyFile.getAbsolutePath(), acl);
                    } catch (Exception e) {
                        // ignored
                    }
                }
                dummyFile.delete();
            }
        } catch (IOException e) {
            // Might get into this exception if the watched folder doesn't exist, nothing to do.
        }
    }

    /**
     * Checks if the path being watched has been removed.
     */
    private void notifyIfWatchedFolderRemoved() {
        // When the folder is gone, fires a single event with action 2 and the folder's absolute
        // path.
        File watchedFolder = new File(path);
        if (!watchedFolder.exists()) {
            DirChangeEvent event = new DirChangeEvent(path, 2, null, watchedFolder.getAbsolutePath());
            List events = new ArrayList();
            events.add(event);
            fireEvents(events);
        }
    }

    /**
     * This method is called by native code implementation to register the
     * files that changed.
     */
    public void addNativeResult(String filename, int action) {
        // Records are appended in call order, and makeEvents relies on each rename's old and new
        // entries being adjacent.
        nativeResults.add(new FileActionInfo(filename, action));
    }

    /**
     * This method is called by native code implementation to print log
     * information; the level is mapped to the corresponding log stream.
     */
    public void nativeLog(String msg, int type) {
        if (log == null) {
            return;
        }
        // Types 0 to 3 map to debug, info, warn and error; any other value falls back to debug.
        switch (type) {
            case 0:
                log.debug(msg);
                break;
            case 1:
                log.info(msg);
                break;
            case 2:
                log.warn(msg);
                break;
            case 3:
                log.error(msg);
                break;
            default:
                log.debug(msg);
        }
    }

    private native int closeHandle(Log log, long dir);

    private native long createFile(Log log, String path);

    /**
     * The int result is not used by the watcher thread; success is judged only by whether
     * nativeResults is empty.
     */
    private native int readDirectoryChanges(Log log, long dir, boolean watchSubDirs, int changes, byte[] buffer);

    /**
     * One raw native record, holding a file name relative to the watched folder and its numeric
     * action code.
     */
    class FileActionInfo {

        private int action;
        private String fileName;

        public FileActionInfo(String fileName, int action) {
            this.fileName = fileName;
            this.action = action;
        }

        public String getFileName() {
            return fileName;
        }

        public int getAction() {
            return action;
        }
    }
}
