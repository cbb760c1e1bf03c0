package net.almevan.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.almevan.log.Log;

/**
 * Subclasses report changes through fireEvents and failures through fireError. Both deliver while
 * holding this watcher's monitor.
 */
public abstract class DirWatcher {

	/**
	 * logger instance
	 */
    protected Log log = null;
    
    protected String path; // 'path' to listen on
    protected FileFilter fileFilter;
    protected boolean watchSubDirs = false;
    protected int watchOptions;

	/**
	 * list if listeners which are currently 
	 * registered with this instance
	 */
    protected List listeners = new LinkedList();

	/**
	 * is true after start and set to false before stop
	 * has been called. 	
	 */
    protected boolean watching = false;

	/**
	 * Constructor
	 */
    public DirWatcher() {
    	//
        // adds a shutdown hook to stop watching when the
        // virtual machine shuts down
    	//
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            // Every instance registers its own hook, which runs on a separate thread at JVM exit.
            public void run() {
            	System.out.println("DirWatcher shutdown hook started...");
                // stop() is called only when the watching flag is set. Any exception is swallowed
                // so the shutdown can go on.
                if(isWatching()) {
                    try {
                        stop();
                    } catch(Exception e) {
                    	//
                        // ignore
                    	//
					}
                }
            	System.out.println("DirWatcher shutdown hook completed.");
            }
        }, "DirWatcher.stop"));
    }

	/**
	 * Adds a DirChangeEventListener to this instance
	 * 
	 * @param listener a listener implementation
	 */
    public void addListener(DirChangeEventListener listener) {
        // A listener that is already registered, compared with equals, is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes a DirChangeEventListener from this instance
     * 
     * @param listener the listener to remove
     */
    public void removeFileSystemListener(DirChangeEventListener listener) {
        // Removes the first equal entry; does nothing if the listener is absent.
        listeners.remove(listener);
    }

    /**
     * notify about arrived events
     * 
     * @param events list of events
     */
    protected void fireEvents(List events) {
        List listeners = null;

        synchronized(this) {
            // The loop runs over a copy, so a listener that adds or removes listeners from inside
            // handle does not break the iteration.
            listeners = new LinkedList(this.listeners);
            
            for (Iterator l = listeners.iterator(); l.hasNext();) {
                DirChangeEventListener listener = (DirChangeEventListener) l.next();
                
                //
                // call handle method
                //
                List filteredEventList = filterEvents(events, listener);
                // Asked with the count after filtering. A false return skips only this listener,
                // and these events are not kept for it.
                if(!listener.checkEventsThreshold(filteredEventList.size())) {
                    continue;
                }
                
                for (Iterator i = filteredEventList.iterator(); i.hasNext();) {
                    DirChangeEvent event = (DirChangeEvent) i.next();
                    listener.handle(event);
                }
            }
        }
    }
    
    /**
     * Calls the dirWatchError method on all registered
     * listeners which indicates an error during dir watch.
     * 
     */
    protected void fireError() {
        List listeners = null;
        
        synchronized(this) {
            listeners = new LinkedList(this.listeners);
            
            for (Iterator l = listeners.iterator(); l.hasNext(); ) {
                DirChangeEventListener listener = (DirChangeEventListener) l.next();
                // The message passed is always empty.
                listener.dirWatchError("");
            }
        }
    }

    /**
     * returns the events whose file is accepted by the given listener
     */
    private List filterEvents(List events, DirChangeEventListener listener) {
        List filteredEventList = new ArrayList();
        
        for (int i = 0; i < events.size(); i++) {
            DirChangeEvent event = (DirChangeEvent) events.get(i);
            
            // Event names are relative to the current path, so a setPath while watching changes
            // what the filter sees.
            File file1 = new File(this.path, event.getFilename());
            File file2 = null;
            if(event.getOldFilename()!=null) {
                file2 = new File(this.path, event.getOldFilename());
            }
            
            // Both branches test only file1, so a rename is kept or dropped by its new name.
            if(file2!=null) {
                if (listener.accept(file1)) {
                	filteredEventList.add(event);
                }
            } else {
                if (listener.accept(file1)) {
                	filteredEventList.add(event);
                }
            }
        }
        
        return filteredEventList;
    }

	/**
	 * Starts watching the precofigured directory for filesystem
	 * events.
	 * 
	 * @throws IOException
	 */
	public abstract void start() throws IOException;

	/**
	 * Stop watching the configured directory or file for relevant
	 * filesystem events (add, modify, rename, delete)
	 * 
	 * @throws IOException
	 */
	public abstract void stop() throws IOException;

	/**
	 * check if sub-directories are set 
	 * 
	 * @return true if this instance watches sub-directories
	 */
    public boolean isWatchSubDirs() {
        return watchSubDirs;
    }
    
	/**
	 * flag if this instance is watching sub-directories 
	 * 
	 * @param watchSubDirs true if sub-directories should be watched
	 */
    public void setWatchSubDirs(boolean watchSubDirs) {
        this.watchSubDirs = watchSubDirs;
    }

	/**
	 * change the path to watch on the fly 
	 * 
	 * @param path directory/file to watch
	 */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * give access to the path which is watched 
     * 
     * @return watched directory
     */
    public String getPath() {
        return this.path;
    }

	/**
	 * query if this instance is currently running 
	 * 
	 * @return true if this instance is watching the local filesystem
	 */
    public boolean isWatching() {
        return watching;
    }
    
    /**
     * used to flag that this instance is now
     * watching on the filesystem
     * 
     * @param watching is true after the start and false after the stop
     */
    public void setWatching(boolean watching) {
        // The shutdown hook calls stop() only while this flag is true.
        this.watching = watching;
    }
    
    /**
     * registers a filename filter with this instance 
     * 
     * @param fileFilter a filter
     */
    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }
    
    public int getWatchOptions() {
        return watchOptions;
    }

    public void setWatchOptions(int watchOptions) {
        this.watchOptions = watchOptions;
    }
    
    public void setLog(Log log) {
    	this.log = log;
    }
}
