package net.almevan.util.io;

import java.io.FileFilter;

/**
 * Listeners are also file filters. DirWatcher passes each event's file, resolved against the
 * watched path, to accept() before asking checkEventsThreshold and calling handle.
 */
public interface DirChangeEventListener
extends FileFilter {

    /**
     * Handles filesystem events
     *
     * @param event information about the filesystem change
     */
    public abstract void handle(DirChangeEvent event);

    /**
     * This method is invoked just before the DirWatcher
     * notifies a specific listener of a set of events.
     * It gives the listener the opportunity to decide whether
     * to proceed the notify or not (at very large amounts of
     * events the listener may which to take action such as
     * a reinitialisation).
     *
     * @param eventCount number of events about to be delivered
     * @return true to proceed with the notification
     */
    public abstract boolean checkEventsThreshold(int eventCount);

    /**
     * Called if an error has occured.
     *
     * @param msg error message
     */
    public abstract void dirWatchError(String msg);

}
