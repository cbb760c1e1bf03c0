package net.almevan.util.io;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Extension to the DirWatcher class which uses a native filesystem
 * change logger on linux to receive events.
 *
 */
public class LinDirWatcher
extends DirWatcher
implements Runnable {

    private Thread thread = null; 
    /**
     * Shadows DirWatcher.log; setLog() assigns the inherited field, not this one.
     */
    private Log log = null;
    
    private ProcFSChangeReader changeReader = null;
    private List events = null;

    public LinDirWatcher() {
        // Every LinDirWatcher shares the single process-wide reader.
        changeReader = ProcFSChangeReader.getInstance();
        events = new Vector();
    }

	/* (non-Javadoc)
	 * @see net.almevan.util.io.DirWatcher#start()
	 */
	public void start() throws IOException {
	    // The queue is keyed by path. The reader matches events to it by prefix and reports path
	    // as the event's rootDir.
	    changeReader.addListenPath(path,events);
       setWatching(true);
       thread = new Thread(this,"LinDirWatcher: "+path);
       thread.start();
	}

	/* (non-Javadoc)
	 * @see net.almevan.util.io.DirWatcher#stop()
	 */
	public void stop() throws IOException {
	    // Unregisters first so the reader stops filling this queue.
	    changeReader.removeListenPath(path);
	    setWatching(false);
	    thread.interrupt();
	}

    public void run() {
        
    	//
        // Polls the event queue filled by the ProcFSChangeReader,
        // delivers the queued events (or an error) to the listeners
        // and then clears the queue.
    	//
        while(isWatching()) {
            // Unlocked quick check; the real work repeats under the list's lock.
            if(!events.isEmpty()) {
                synchronized(events) {
                    // A BUFFER_FULL marker anywhere means events were lost, so the whole batch is
                    // reported as one error.
                    if(events.indexOf(ProcFSChangeReader.BUFFER_FULL)!=-1) {
                        fireError();
                    } else {
                        // Listeners run while the queue is locked, so the reader blocks on adding
                        // until they return.
                        fireEvents(events);
                    }
                    events.clear();
                    // After a batch, checks again at once without pausing.
                    continue;
                }
            }
            Utils.pause(3);
        }
    }
}
