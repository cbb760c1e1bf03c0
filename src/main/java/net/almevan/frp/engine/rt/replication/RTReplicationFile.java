/*
 * Describes one file to replicate in response to a real-time change event. It adds the event's ID,
 * action, time in milliseconds and old filename to the base replication file. Instances sort by
 * event ID.
 */
package net.almevan.frp.engine.rt.replication;

import java.io.File;

import net.almevan.frp.engine.replication.ReplicationFile;
import net.almevan.util.io.DirChangeEvent;

public class RTReplicationFile extends ReplicationFile implements Comparable {

    public int action;

    public String oldFilename;

    public long eventTimestamp;

    public String eventID;

    public RTReplicationFile(DirChangeEvent event, String rel_dir, File file, boolean enable_case_sensitivity,
            boolean enable_link_transfer) {

        super(rel_dir, file, enable_case_sensitivity, enable_link_transfer);

        this.eventID = event.getEventID();
        this.action = event.getAction();
        // The timestamp is stored as epoch milliseconds so it can be compared as a plain number.
        this.eventTimestamp = event.getTimestamp().getTime();

        this.oldFilename = event.getOldFilename();
    }

    /**
     * Ordering uses String comparison of event IDs, character by character, so "ID:10" sorts
     * before "ID:9". A null event ID or a non-`RTReplicationFile` argument throws.
     */
    public int compareTo(Object other) {

        RTReplicationFile otherRTReplicationFile = (RTReplicationFile) other;
        return this.eventID.compareTo(otherRTReplicationFile.eventID);
    }
}
