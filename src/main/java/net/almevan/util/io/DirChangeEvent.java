package net.almevan.util.io;

import java.io.Serializable;
import java.util.Date;

/**
 * One change below a watched root directory, as built by ProcFSChangeReader; filename and
 * oldFilename are relative to rootDir. A rename keeps both names, and every other action keeps
 * only filename.
 */
public class DirChangeEvent
implements Serializable, Cloneable {

	/**
	 * Event types.
	 */
    public final static int FILE_ADDED      = 1;
    public final static int FILE_REMOVED    = 2;
    public final static int FILE_MODIFIED   = 3;
    public final static int FILE_RENAMED    = 4;

    private String rootDir;
    private int action;
    private String oldFilename;
    private String filename;
    private Date timestamp;
    private String eventID;

	/**
	 * Create a new instance of DirChangeEvent
	 *
	 * @param action the type of the change
	 * @param filename relative filename of added event
	 */
    public DirChangeEvent(String rootDir, int action, String oldFilename, String filename) {
        this.rootDir = rootDir;
        this.action = action;
        this.oldFilename = oldFilename;
        this.filename = filename;
        // Set when the object is built, not taken from the filesystem change itself.
        timestamp = new Date();
    }

	/**
	 * Change a rename event from native ProcFS to remove
	 *
	 */
    public void changeRenameToDelete() {
        action = FILE_REMOVED;
        // The removed file is the old name, so it moves into filename; clearing oldFilename makes
        // the event look like a plain removal.
        filename = oldFilename;
        oldFilename = null;
    }

	/**
	 * Change a rename event from native ProcFS to add
	 *
	 */
    public void changeRenameToAdd() {
        action = FILE_ADDED;
        // The new name is already in filename; only the old name is dropped.
        oldFilename = null;
    }

    /**
     * returns a textual description of the event object..
     *
     * @return a string with data about the event
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DirChangeEvent [");

        sb.append("eventID=").append(eventID).append(" ,");
        sb.append("rootDir=").append(rootDir).append(" ,");

        sb.append("action=");
        switch(action) {
            case FILE_ADDED:
                sb.append("FILE_ADDDED");
            break;
            case FILE_REMOVED:
                sb.append("FILE_REMOVED");
            break;
            case FILE_MODIFIED:
                sb.append("FILE_MODIFIED");
            break;
            case FILE_RENAMED:
                sb.append("FILE_RENAMED");
            break;
        }

        sb.append(", ");

        if(oldFilename!=null) {
            sb.append("oldFilename=").append(oldFilename).append(" ,");
        }
        sb.append("filename=").append(filename).append(" ,");
        sb.append("timestamp=").append(timestamp);

        sb.append("]");
        return sb.toString();
    }

	/**
	 * Compares this instance with another and returns true if
	 * they are equal.
	 *
     * @param other another DirChangeEvent instance
	 * @return true if other and this object are equal
	 */
    public boolean equals (Object other) {
        if (!(other instanceof DirChangeEvent)) {
            return false;
        }
        DirChangeEvent dcEvent = (DirChangeEvent) other;
        // rootDir, timestamp and eventID play no part, so events for the same relative file and
        // action compare equal. ProcFSChangeReader uses this to skip a repeated line.
        return (action==dcEvent.action)
            &&  (oldFilename == null ? dcEvent.oldFilename == null : oldFilename.equals(dcEvent.oldFilename))
            &&  (filename == null ? dcEvent.filename == null : filename.equals(dcEvent.filename));
    }

	/**
	 * Creates a clone of this instance.
	 *
	 * @return a clone of this instance.
	 */
    public Object clone() {
        try {
            Object myClone = super.clone();
            DirChangeEvent otherDirChangeEvent = (DirChangeEvent) myClone;
            // Date is mutable, so the clone gets its own copy; the String fields are immutable and
            // stay shared.
            if (timestamp != null) {
                otherDirChangeEvent.timestamp = (Date) timestamp.clone();
            }

            return otherDirChangeEvent;

        } catch (CloneNotSupportedException e) {
            // Not reached in practice, since this class implements Cloneable.
            return null;
        }
    }

	/**
	 * Returns the event type.
	 *
	 * @return the event type of this instance as int
	 */
    public int getAction() {
        return action;
    }

	/**
	 * Returns the affected file.
	 *
	 * @return relative path to the affected file
	 */
    public String getFilename() {
        return filename;
    }

	/**
	 * Returns the old filename in the case of
	 * a FILE_RENAMED event
	 *
	 * @return relative path of the old filename
	 */
    public String getOldFilename() {
        return oldFilename;
    }

	/**
	 * Returns the timestamp of this instance.
	 *
	 * @return the timestamp of this instance as Date
	 */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the root directory in which the change has occured
     *
     * @return root directory
     */
    public String getRootDir() {
        return rootDir;
    }


    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
}
