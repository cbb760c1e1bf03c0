/*
 * Runs a real-time replication session between a local folder and a remote node, driven by file
 * system events rather than by a full folder scan. Each loop pass pulls pending events from the
 * remote and local subscribers and turns each batch into file maps, using FileUtils.makeFileList
 * and the remote MakeRTFileList RPC. It then walks the sorted files and deletes, renames,
 * downloads, uploads or copies ACLs, depending on the event action, the sync type and the
 * doDownload/doUpload flags. In every pass, remote events are handled and confirmed before local
 * events, and the loop ends once both subscribers return no events. For sync type '2',
 * per-directory previous-run maps are loaded once into an in-memory cache and updated as files are
 * handled. The finally block writes those maps back and clears both publishers' ignores.
 */
package net.almevan.frp.engine.rt.replication;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.replication.Replication;
import net.almevan.frp.engine.replication.ReplicationFile;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisher;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisherProxy;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriber;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriberProxy;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;
import net.almevan.util.io.DirChangeEvent;

/**
 * Real-time variant of Replication. replicate() ignores its arguments and runs the event loop, and
 * setInitialEvents can seed the first pass with events gathered before the session started.
 */
public class RealTimeReplication extends Replication {
    /**
     * Remote events to handle on the first loop pass, together with freshly pulled ones. Set
     * through setInitialEvents and reset to null once consumed.
     */
    private List initial_remote_fs_events = null;
    /**
     * Local counterpart of initial_remote_fs_events, following the same seeding and reset rule.
     */
    private List initial_local_fs_events = null;

    /**
     * Passes the usual replication settings to the superclass, attaches the four real-time event
     * endpoints, marks the instance as real-time and registers it as the local publisher's
     * callback.
     */
    public RealTimeReplication(Log log, FRPJob job, TCPConnection tcp_connection,
            TCPConnection control_tcp_connection,
            String sync_type, boolean is_source_local, 
            String local_dir, String remote_dir, List includes, List excludes, 
            boolean encrypt, boolean compress, int channel_pct,
            long maxUploadRate, long maxDownloadRate,
            FileSystemEventSubscriber localSub, FileSystemEventSubscriberProxy remoteSub, 
            FileSystemEventPublisher localPub, FileSystemEventPublisherProxy remotePub) { 
    	
        super(log, job, tcp_connection, control_tcp_connection, sync_type, is_source_local, local_dir, remote_dir, 
        		includes, excludes, encrypt, compress, channel_pct, maxUploadRate, maxDownloadRate);
        
        // Attached before the callback registration below, which uses localPublisher.
        super.setRealtimeResources(localSub, remoteSub, localPub, remotePub);
        
        realtimeSupported = true;
        rtMode = true;
        
        /* Register this replication as callback of the local publisher */
        localPublisher.setReplCallback(this);
    }

    /**
     * Both arguments are ignored, so a real-time run covers whatever events are pending. Returns
     * rtReplicate's code: 0 after events were processed, 10 if none arrived during the session,
     * and 100 when a stop was requested. Exceptions propagate to the caller.
     */
    protected int replicate(String start_dir, boolean ignore) throws Exception {
        return rtReplicate();
    }

    /**
     * Each pass pulls events from both sides, using the seeded lists once, and stops when both are
     * empty. It handles remote events, then local events, and confirms each subscriber after its
     * batch. Exceptions are logged and rethrown after ignores are cleared, and the finally block
     * saves auto-sync maps on every exit path.
     */
    private int rtReplicate() throws Exception {
    	
        // Only the first character of syncType selects the mode. The code tests '1' and '2',
        // handling the latter as auto-sync. An empty syncType would throw
        // StringIndexOutOfBoundsException here.
        char sync_type = syncType.charAt(0);
        getPartialDirName(localDir);
        
        log.info("Starting REAL-TIME Replication...");
        liveStatusSender.addEntry(jobID, "Starting REAL-TIME Replication...");

        // Rebuilt for each side on every pass. They are declared outside the loop so the local
        // pass can clear what the remote pass left.
        Map local_file_map = null;
        Map remote_file_map = null;

        /* Keep a cached version of prev maps here so we don't bombard the repository */
        Map prevMapsCache = new HashMap();

        // Running totals of events pulled over the whole session, including events later skipped;
        // they only choose between return codes 10 and 0. prevMapsCache above maps a start_dir key
        // such as "//a/b" to a two-element array holding the previous remote map and the previous
        // local map.
        int remote_fs_events_count, local_fs_events_count;
        
        // Stop requests return from inside this try, so the finally block still saves maps and
        // clears ignores on that path.
        try {
        	
            remote_fs_events_count = 0;
            local_fs_events_count = 0;

            /* The loop continues until no more file system events are generated */
            while (true) {

                /* Try to get more file system events from remote node */
                
                List remote_fs_events; 
                
                /* Use initially handed events first, if any */
                log.debug("Checking for pending file system events from REMOTE node ...");
                // On the first pass only, the seeded list is used and newly pulled events are
                // appended to it, so the list object handed to setInitialEvents is itself
                // modified.
                if (initial_remote_fs_events != null) {                
                	remote_fs_events = initial_remote_fs_events;
                	
                	/* Also get newer events from remote */
                	remote_fs_events.addAll(remoteSubscriber.pullEvents());
                	
                    // Without this reset, the seeded list would be reused on every pass and would
                    // keep growing with each pull.
                    initial_remote_fs_events = null;
                }
                else
                	remote_fs_events = remoteSubscriber.pullEvents();
                
                /* Try to get more file system events from the local node */
                
                List local_fs_events; 
                
                /* Again, use initial events if any */
                log.debug("Checking for pending file system events from LOCAL node ...");
                // Same seeding rule as for remote events, applied to the local list.
                if (initial_local_fs_events != null) {                
                	local_fs_events = initial_local_fs_events;
                	
                	/* Also get newer events from local */
                	local_fs_events.addAll(localSubscriber.pullEvents());
                	
                    initial_local_fs_events = null;
                }
                else
                	local_fs_events = localSubscriber.pullEvents();

                /* If no more file system events the loop stops */
                if (remote_fs_events.size() + local_fs_events.size() == 0)
                    break;

                // Counted before any filtering, so a session whose events are all skipped still
                // returns 0 instead of 10.
                remote_fs_events_count += remote_fs_events.size();
                local_fs_events_count += local_fs_events.size();

                /*** File system event(s) received from remote node ***/
                /**********************************************************/
                
                log.debug("Start processing " + remote_fs_events.size() + " received from REMOTE node ...");

                /* Modify FS Events to make renames easier */
                /* For auto-sync we don't need to break renames because local
                 * and remote files stay in sync */
                if (sync_type != '2' 
                    && !(sync_type == '1' && doDownload))
                	breakRenameEvents (remote_fs_events);
                
                /* Process file system events */
                local_file_map = FileUtils.makeFileList(sync_type, remote_fs_events, false,
                        localDir, null, 
                        _includes, _excludes, _custom_filters, checkFileCase, linkTransferSupported);

                /* Now ask the remote node for file details matching the generated events */
                if (remote_fs_events.size() != 0) {

                    // rpcParams is a shared field. It is cleared before filling so keys from an
                    // earlier call, such as FILE_PATH from FileExists, cannot leak into this
                    // request.
                    rpcParams.clear();
                    rpcParams.put("SYNC_TYPE", syncType);
                    rpcParams.put("FS_EVENTS", remote_fs_events);
                    // CHECK_EXIST is TRUE for remote events and FALSE for local ones. The remote
                    // pass still makes a per-file FileExists call further down.
                    rpcParams.put("CHECK_EXIST", Boolean.TRUE);
                    rpcParams.put("GET_PATH_ROOT_DIR", remoteDir);
                    rpcParams.put("GET_PATH_START_DIR", null);
                    rpcParams.put("INCLUSIONS", _includes);
                    rpcParams.put("EXCLUSIONS", _excludes);
                    rpcParams.put("ENABLE_CASE", checkFileCase ? Boolean.TRUE : Boolean.FALSE);
                    rpcParams.put("ENABLE_LINK_TRANSFER", linkTransferSupported ? Boolean.TRUE : Boolean.FALSE);

                    // The remote node returns details for the event paths under FILE_MAP. Its
                    // values are later cast to RTReplicationFile, so they must be of that type or
                    // the loop throws ClassCastException.
                    rpcResult = rpc.callFunction("MakeRTFileList", rpcParams);

                    remote_file_map = (Map)rpcResult.get("FILE_MAP");
                    
                    // Cleared right after reading, so the shared map no longer holds the event
                    // list during transfers.
                    rpcParams.clear();
                    
                    int n_remote = remote_file_map.size();
                    
                	// A result with more than 50000 entries reconnects the data connection before
                	// any transfer in this pass; exactly 50000 does not.
                	if (n_remote > 50000) {
                		tcpConnection.reconnect();
                	}
                }
                else {
                    // An empty map lets the list building and the later clear() run the same way
                    // when no remote events arrived.
                    remote_file_map = new HashMap(0);
                }

                // Collections.sort uses the elements' natural ordering (compareTo), so files are
                // handled in that order rather than in event order. Elements that are not
                // Comparable would throw ClassCastException.
                List remote_file_list = new ArrayList(remote_file_map.values());

                /* Sort them */
                Collections.sort(remote_file_list);
                
                /* Start processing remote files */
                Iterator i = remote_file_list.iterator();
                // Each iteration ends in one of three ways. A filter skips the file, a switch case
                // handles it and continues, or the shared add/change code after the switch handles
                // it.
                while (i.hasNext()) {
                    
                    /* Should we stop?! */
                    if (_job.is_stop_requested()) {
                        // Returns 100 at once. Events of this batch are not confirmed, while the
                        // finally block still saves any auto-sync maps.
                        liveStatusSender.addEntry(jobID, "Aborting");
                        return 100;
                    }

                    RTReplicationFile remote_file = (RTReplicationFile)i.next();
                    // Inherited fields that point at the pair currently being handled, and are
                    // updated once per file.
                    current_remote_file = remote_file;

                    /* Skip file deletion events if a newer event exists for the file */
                    if (remote_file.action == 2) {                        
                        // The remote timestamp is shifted by systemTimeDiff into the local clock
                        // before it is compared with local events. Example: a remote event at
                        // 10,000 ms with systemTimeDiff 500 and a local event for the same path at
                        // 9,000 ms gives 9,000 - 10,500 = -1,500. That is above -2,000, so this
                        // deletion is skipped.
                        boolean foundEvents = findNewerEvents (local_fs_events, remote_file.rel_path, 
                                remote_file.eventTimestamp + systemTimeDiff);
                            
                        if (foundEvents) {
                            continue; // Skip this event
                        }                        
                    }

                    rpcParams.clear();
                    rpcParams.put("FILE_PATH", remote_file.full_path);
                    // One FileExists RPC per remaining file reads the remote path's current state
                    // rather than relying on the event alone.
                    rpcResult = rpc.callFunction("FileExists", rpcParams);
                    boolean exists = ((Boolean)rpcResult.get("EXISTS")).booleanValue();

                    /* Skip file deletion event if remote file exists */
                    if (remote_file.action == 2 && exists) {
                        log.debug("Ignore file DELETED event for " + remote_file.rel_path + "; remote file exists");
                        continue;
                    }
                    
                    /* Skip add/change event if remote file doesn't exist */
                    if (!(remote_file.action == 1 || 
                            remote_file.action == 3) || exists) {

                        // Built before the containment check, but nothing touches the disk until
                        // that check passes.
                        File local_path = new File(localDir, remote_file.rel_path);
                        
                        // Rejects a rel_path from the remote node that normalizes to a place
                        // outside localDir, such as one with leading ../ segments, before any
                        // local file operation.
                        if (!isWithinLocalDir(remote_file.rel_path)) {
                            log.error("Ignore event for " + remote_file.rel_path + "; path is outside of the local folder");
                            continue;
                        }
                        
                        /* Get this file's parent directory */
                        File remote_file_dir = new File(remote_file.rel_path);
                        // start_dir is the parent directory in prev-map key form. "a/b/c.txt"
                        // gives "//a/b", and a top-level "c.txt" has no parent and gives "/".
                        // Backslashes become forward slashes first.
                        String start_dir = remote_file_dir.getParent();
                        if (start_dir == null)
                        	start_dir = "/";
                        else
                        	start_dir = "//" + start_dir.replace('\\', '/');
                       
                        /* Retrieve the counterpart file from the local file-map */
                        ReplicationFile local_file = (ReplicationFile)local_file_map.get(remote_file.rel_path);
                        current_local_file = local_file;

                        /* Does local file exist? */
                        boolean local_exists;
                        // local_exists is read from the local disk, not from the file map. When
                        // the file is missing, the local entry is filled from the remote file by
                        // copyAttributesFrom, and later steps such as the prev-map updates by name
                        // use that entry.
                        if (local_path.exists()) {
                            local_exists = true;
                        }
                        else {
                            local_file.copyAttributesFrom(remote_file);
                            local_exists = false;
                        }
                        
                        log.debug("Remote: " + remote_file);
                        log.debug("Local: " + local_file);
                        
                        /* 
                         * If in auto-sync mode, one of the source files may
                         * have been deleted, so we check what has changed
                         */
                        
                        Map[] prev_maps = null;
                        Map prev_remote_map = null;
                        Map prev_local_map = null;
                        boolean prev_maps_available = false;
                        
                        // Previous-run maps are used only for sync type '2'. Each directory's pair
                        // is fetched once per session and cached, so later files in the same
                        // directory, in either pass, see in-memory updates made earlier in the
                        // session.
                        if (sync_type == '2') {
                        	 	
                        	prev_maps = (Map[])prevMapsCache.get(start_dir);
                        	if (prev_maps == null) {    
                        		/* Get cached copies of remote and local pktlists */
		                        prev_maps = fetchMaps (start_dir);
		                        prevMapsCache.put(start_dir, prev_maps); /* Put it to cache */                        	                        		
                        	}

                        	// Index 0 holds the previous remote map and index 1 the previous local
                        	// map, matching how the finally block reads the array back.
                        	prev_remote_map = prev_maps[0];
                        	prev_local_map = prev_maps[1];

                        	// True when either map has an entry. With two empty maps, deletions
                        	// and renames go down the non-auto-sync branches below.
                        	prev_maps_available = ((prev_local_map.size() + prev_remote_map.size()) > 0);
                        	
                        	if (prev_maps_available) {
		                        log.debug("Local previous file count: " + prev_local_map.size());
		                        log.debug("Remote previous file count: " + prev_remote_map.size());
                        	}
                        }
                        
                        /* Which sync option? */
                        switch (remote_file.action) {
                        // Action 1 needs no case-specific work; break leads to the shared code
                        // after the switch.
                        case 1:
                            /* Handled after the switch */
                            break;

                        // Action 2 reaches here only when the remote file is gone, since the
                        // filter above skips deletions of files that still exist, and no newer
                        // local event for the path was found.
                        case 2:
                            
                            /* Special processing for Auto-Sync */
                            if (sync_type == '2' && prev_maps_available) {
                            
                            	// Previous-run entries are keyed by name within the directory's
                            	// maps.
                            	ReplicationFile prev_local_file = (ReplicationFile)prev_local_map.get(local_file.name);
                            	ReplicationFile prev_remote_file = (ReplicationFile)prev_remote_map.get(local_file.name);
                            	
                                boolean local_deleted = false;
                            		
                            	/* 
                            	 * Delete local file only if it was not changed since the previous run
                            	 */
                            	if (! local_file.is_dir) {
                                	// A local file that is newer than its snapshot from the
                                	// previous run is kept, so a local edit made since then is not
                                	// lost to the remote deletion.
                                	if (! local_file.isNewerThan(prev_local_file)) {
                                		log.info("Deleting local file that was deleted on remote server: " + local_file.full_path);
                                        local_deleted = rtLocalDelete(local_file);                                         
                                        if (local_deleted) {
                                            _job.get_summary().localFileDelete();
                                        }
                                        else{
                                            log.error("Failed to delete local: " + local_file.full_path);
                                        }
                                    }
                                }
                               	else {
	                               		
                               		// Folders are deleted without the newer-than check.
                               		log.info("Deleting local folder that was deleted on remote server: " + local_file.full_path);
                                       
                               		local_deleted = rtLocalDelete(local_file);
                                    
                                    if (local_deleted) {
                                    	/* Drop the prev maps of the deleted folder as well */
                                    	String path = local_file.rel_path;
                                    	// Prefixing "//" turns rel_path into the start_dir key
                                    	// form: folder "a/b" becomes "//a/b", the key its
                                    	// children's maps use. removePrevMap is called with that
                                    	// key, and the cache entry is dropped so the finally block
                                    	// does not save it back.
                                    	if (! path.startsWith("//"))
                                    		path = "//" + path;
                                    	removePrevMap (path);
                                    	prevMapsCache.remove (path);
                                    	
	                            		_job.get_summary().localDirDelete();
                                    }
                                    else {
                                        log.error("Failed to delete local folder: " + local_file.full_path);                                            
                                    }
                                }

                                /* Remove file from our cache */
                                prev_remote_map.remove(remote_file.name);                                                                            
                                // The local snapshot entry is removed only after a successful
                                // delete, so a file that could not be deleted keeps its
                                // previous-run entry. The remote entry is always removed.
                                if (local_deleted)
                                	prev_local_map.remove(local_file.name); /* Remove it */
                                
                                continue;                           		                                    	
                            }
                            else if (sync_type == '1' && doDownload) {
                                // Sync type '1' with downloads applies the remote deletion
                                // locally, without any newer-than check.
                                log.info("Deleting local file that was deleted on remote server: " + local_file.full_path);
                                boolean deleted = rtLocalDelete(local_file);                                 
                                if (deleted) {
                                    _job.get_summary().localFileDelete();
                                }
                                else{
                                    log.error("Failed to delete local file: " + local_file.full_path);                                            
                                }
                                continue;
                            }

                            // Otherwise, when uploads are allowed, the local copy that still
                            // exists is compared and uploaded again through doUpload. For sync
                            // type '2', both maps then record the file.
                            if (doUpload) {
                                doUpload(start_dir, sync_type, local_path, local_file, remote_file, prev_remote_map);
                                if (sync_type == '2') {
                                    prev_local_map.put(local_file.name, local_file);
                                    prev_remote_map.put(remote_file.name, remote_file);
                                }
                            }
                            continue;
                            
                        // Action 3 in sync type '1' without downloads deletes a path on the remote
                        // when it is missing locally, instead of copying anything.
                        case 3:
                        {
                            /* Delete remote file if it doesn't exist on local server */
                            if (sync_type == '1' && !doDownload && !local_exists) {
                                log.info("Deleting remote file that does not exist on local server: " + remote_file.full_path);

                                boolean deleted = rtRemoteDelete(rpc, remote_file);
                                if (deleted) {                                

                                    if (remote_file.is_dir) {
                                    	_job.get_summary().remoteDirDelete();
                                    }
                                    else {
	                            		_job.get_summary().remoteFileDelete();
                                    }
                                }
                                else{
                                    log.error("Failed to delete remote file: " + remote_file.full_path);                                            
                                }
                                continue;
                            }    
                            
                            // Starts at 1, the code doDownload and doUpload use for no transfer.
                            // Folders are never transferred here, so both folders and skipped
                            // files reach the ACL step.
                            int status = 1;

                            /* Download file from remote node if allowed, then upload if allowed */
                            if (!remote_file.is_dir) {

	                            // The upload runs only if the download step returned 1, meaning
	                            // nothing was downloaded. A completed download (0) or a failed one
	                            // (100) suppresses the upload.
	                            if (doDownload) {                            	
	                                status = doDownload(start_dir, sync_type, local_path, local_file, remote_file, local_exists, prev_local_map);
	                            }
	                            
	                            if (status == 1 && doUpload) {
	                                status = doUpload(start_dir, sync_type, local_path, local_file, remote_file, prev_remote_map);
	                            }                            		
                            }

                            /* Update ACL (only if file OR if it's a folder as we don't transfer it on its own) */
                            if (status == 1 || remote_file.is_dir) {

                            	// ACLs are copied only when status is 1, or for folders, so
                            	// content that was just transferred or failed gets no ACL update
                            	// here. Sync type '2' or downloads copy the remote ACL onto the
                            	// local file; otherwise uploads copy the local ACL to the remote.
                            	if ((sync_type == '2') || doDownload) {                            	
                            		log.info("Replacing ACL of local file with new ACL set on remote server: " + local_file.full_path);
                                    rtLocalSetAcl(rpc, remote_file.full_path, local_file.full_path);
                                }
                                else if (doUpload) {
                                	log.info("Replacing ACL of remote file with new ACL set on local server: " + remote_file.full_path);
	                                rtRemoteSetAcl(rpc, remote_file.full_path, local_file.full_path);
                                }
                            }

                            // Records both sides in the previous-run maps, so the next comparison
                            // starts from this state.
                            if (sync_type == '2') {
                            	prev_local_map.put(local_file.name, local_file);
                            	prev_remote_map.put(remote_file.name, remote_file);
                            }
	                            
                            continue;
                        }

                        // Renames reach here unsplit when breakRenameEvents was skipped for this
                        // batch: sync type '2', or sync type '1' with downloads, for remote
                        // events.
                        case 4:
                        {
                        	boolean convertRename2Add = false;
                        	boolean renamed = false;
                        	
                            /* 
                             * Rename a local file that was renamed on a remote server
                             */
                            if (sync_type == '2' || (sync_type == '1' && doDownload)) {
                                log.info("Renaming a local file that was renamed on remote server: " + remote_file.oldFilename);

                                // The old path is resolved under localDir from
                                // remote_file.oldFilename. The new path is the local entry's full
                                // path.
                                File oldFile = new File(localDir, remote_file.oldFilename);
                                File newFile = new File(local_file.full_path);
                                // Only the old name is checked against localDir here. An old path
                                // outside it skips the rename, which is then turned into an add.
                                if (isWithinLocalDir(remote_file.oldFilename)) {
                                    renamed = rtLocalRename(oldFile, newFile);
                                }
                                else {
                                    log.error("Ignore rename of " + remote_file.oldFilename + "; path is outside of the local folder");
                                }
                                
                                // Both maps drop the old name, the last component of the old path.
                                // After a successful rename, they take the renamed entries under
                                // the new name.
                                if (prev_maps_available) {  
                                	prev_local_map.remove(oldFile.getName());
                                	prev_remote_map.remove(oldFile.getName());                                	
	                                if (renamed) {                                	
	                                	local_file.copyAttributesFrom(remote_file);
	                                	prev_local_map.put(local_file.name, local_file);
                                		prev_remote_map.put(remote_file.name, remote_file);
	                                }
                                }
                                
                                // A failed or skipped rename is handled as an add, so the file can
                                // still arrive under its new name through the shared transfer
                                // code.
                                if (!renamed) {
                                	convertRename2Add = true;
                                }
                            }                            
                            else if (doUpload) {
                                // With uploads only, the remote rename is handed to the shared add
                                // handling below.
                                convertRename2Add = true;
                            }

                            /* Process the rename as an add */
                            if (convertRename2Add) {
                            	// break leaves the switch and falls into the shared add/change
                            	// handling, while continue skips that handling entirely.
                            	break;
                            }
                            continue;
                        }

                        // Any other action code is ignored.
                        default:
                            continue;
                        }

                        /* Delete remote file if it doesn't exist on local server */
                        if (sync_type == '1' && !doDownload && !local_exists) {
                            // In sync type '1' without downloads, an add or a converted rename
                            // whose local file is missing is deleted on the remote instead of
                            // transferred.
                            log.info("Deleting remote file that does not exist on local server: " + remote_file.full_path);

                            boolean deleted = rtRemoteDelete(rpc, remote_file);
                            if (deleted) {
                                if (remote_file.is_dir) {
                                    _job.get_summary().remoteDirDelete();
                                }
                                else {
                                    _job.get_summary().remoteFileDelete();
                                }
                            }
                            else {
                                log.error("Failed to delete remote file: " + remote_file.full_path);
                            }
                            continue;
                        }

                        // Same download-then-upload order as action 3, but without the ACL step.
                        int status = 1;
                        if (doDownload) {
                            status = doDownload(start_dir, sync_type, local_path, local_file, remote_file, local_exists, prev_local_map);
                        }
                        if (status == 1 && doUpload) {
                            status = doUpload(start_dir, sync_type, local_path, local_file, remote_file, prev_remote_map);
                        }
                        if (sync_type == '2') {
                            prev_local_map.put(local_file.name, local_file);
                            prev_remote_map.put(remote_file.name, remote_file);
                        }
                    }
                    else {
                        // Add and change events are dropped when the remote file is already gone
                        // by the time FileExists is called.
                        log.debug("Ignore file ADDED/MODIFIED event for " + remote_file.rel_path + "; remote file does not exist");
                    }

                }

                /* Confirm reading of events */
                remoteSubscriber.confirm();
                

                /*** File system event(s) received from local node ***/
                /*****************************************************/
                
                local_file_map.clear();
                // Both maps from the remote pass are emptied before they are rebuilt for local
                // events.
                remote_file_map.clear();
                
                log.debug("Start processing " + local_fs_events.size() + " received from LOCAL node ...");

                /* Modify FS Events to make renames easier */
                /* For auto-sync we don't need to break renames because local
                 * and remote files stay in sync */
                if (sync_type != '2' 
                    && !(sync_type == '1' && doUpload))
                	breakRenameEvents (local_fs_events);

                /* Process file system events */
                local_file_map = FileUtils.makeFileList(sync_type, local_fs_events, true,
                	localDir, null, 
                	_includes, _excludes, _custom_filters, checkFileCase, linkTransferSupported);

                /* Now ask the remote node for file details matching the generated events */
                remote_file_map = null;
                // Local events are sent to the remote node to get the remote counterpart of each
                // path. CHECK_EXIST is FALSE here, and a remote entry whose modified value is 0 is
                // later treated as absent on the remote side.
                if (local_fs_events.size() != 0) {

                    rpcParams.clear();
                    rpcParams.put("SYNC_TYPE", syncType);
                    rpcParams.put("FS_EVENTS", local_fs_events);
                    rpcParams.put("CHECK_EXIST", Boolean.FALSE);
                    rpcParams.put("GET_PATH_ROOT_DIR", remoteDir);
                    rpcParams.put("GET_PATH_START_DIR", null);
                    rpcParams.put("INCLUSIONS", _includes);
                    rpcParams.put("EXCLUSIONS", _excludes);
                    rpcParams.put("ENABLE_CASE", checkFileCase ? Boolean.TRUE : Boolean.FALSE);
                    rpcParams.put("ENABLE_LINK_TRANSFER", linkTransferSupported ? Boolean.TRUE : Boolean.FALSE);
                    
                    rpcResult = rpc.callFunction("MakeRTFileList", rpcParams);

                    remote_file_map = (Map)rpcResult.get("FILE_MAP");
                    
                    rpcParams.clear();
                    
                    int n_remote = remote_file_map.size();
                    
                	// Same 50000-entry reconnect rule as in the remote pass.
                	if (n_remote > 50000) {
                		tcpConnection.reconnect();
                	}
                }
                else {
                    remote_file_map = new HashMap(0);
                }

                // Sorted by natural ordering, as in the remote pass.
                List local_file_list = new ArrayList(local_file_map.values());

                /* Sort them */
                Collections.sort(local_file_list);
                
                /* Start processing local files */
                Iterator local_iter = local_file_list.iterator();
                while (local_iter.hasNext()) {
                            
                    /* Should we stop?! */
                    if (_job.is_stop_requested()) {
                        // Stop requests return 100 here too, and the local events of this batch
                        // stay unconfirmed.
                        liveStatusSender.addEntry(jobID, "Aborting");
                        return 100;
                    }

                    RTReplicationFile local_file = (RTReplicationFile)local_iter.next();
                    current_local_file = local_file;
                    
                    /* Skip file deletion events if a newer event exists for the file */
                    if (local_file.action == 2) {                        
                        // Mirrors the remote pass: subtracting systemTimeDiff moves the local
                        // timestamp into the remote clock. Example: a local event at 10,000 ms
                        // with systemTimeDiff 500 and a remote event at 8,000 ms gives 8,000 -
                        // 9,500 = -1,500, which is above -2,000, so the remote file is not
                        // deleted.
                        boolean foundEvents = findNewerEvents (remote_fs_events, local_file.rel_path, 
                                local_file.eventTimestamp - systemTimeDiff);
                            
                        if (foundEvents) {
                            continue; // Skip this event
                        }                        
                    }

                    // Existence is checked on the local disk, so local events need no RPC for this
                    // step.
                    boolean exists = (new File(local_file.full_path)).exists();

                    /* Skip file deletion event if local file exists */
                    if (local_file.action == 2 && exists) {
                        log.debug("Ignore file DELETED event for " + local_file.rel_path + "; local file exists");
                        continue;
                    }

                    /* Skip add/change event if local file doesn't exist */
                    if (!(local_file.action == 1 || 
                            local_file.action == 3) || exists) {

                        // The remote counterpart comes from the MakeRTFileList result, keyed by
                        // rel_path.
                        ReplicationFile remote_file = (ReplicationFile)remote_file_map.get(local_file.rel_path);
                        current_remote_file = remote_file;
                        
                        File local_path = new File(localDir, local_file.rel_path);
                        
                        /* Get this file's parent directory */
                        File local_file_dir = new File(local_file.rel_path);
                        // Same start_dir key form as in the remote pass; for example, "a/b/c.txt"
                        // gives "//a/b".
                        String start_dir = local_file_dir.getParent();
                        if (start_dir == null)
                        	start_dir = "/";
                        else
                       	start_dir = "//" + start_dir.replace('\\', '/');
                       
                        log.debug("Local: " + local_file);
                        log.debug("Remote: " + remote_file);
                        
                        /* 
                         * If in auto-sync mode, one of the source files may
                         * have been deleted, so we check what has changed
                         */
                        
                        Map[] prev_maps = null;
                        Map prev_remote_map = null;
                        Map prev_local_map = null;
                        boolean prev_maps_available = false;
                        
                        // Uses the same session-wide cache as the remote pass, so changes made
                        // there for a directory are visible here.
                        if (sync_type == '2') {
                        	 	
                        	prev_maps = (Map[])prevMapsCache.get(start_dir);
                        	if (prev_maps == null) {    
                        		/* Get cached copies of remote and local pktlists */
		                        prev_maps = fetchMaps (start_dir);
		                        prevMapsCache.put(start_dir, prev_maps); /* Put it to cache */                        	                        		
                        	}

                        	prev_remote_map = prev_maps[0];
                        	prev_local_map = prev_maps[1];

                        	prev_maps_available = ((prev_local_map.size() + prev_remote_map.size()) > 0);
                        	
                        	if (prev_maps_available) {
		                        log.debug("Local previous file count: " + prev_local_map.size());
		                        log.debug("Remote previous file count: " + prev_remote_map.size());
                        	}
                        }    
                        
                        /* Which sync option? */
                        switch (local_file.action) {
                        case 1:
                            /* Handled after the switch */
                            break;

                        // A local deletion whose file is still gone locally and has no newer
                        // remote event for its path.
                        case 2:
                            
                            /* Special processing for Auto-Sync */
                            if (sync_type == '2' && prev_maps_available) {
                            	
                            	ReplicationFile prev_local_file = (ReplicationFile)prev_local_map.get(remote_file.name);
                            	ReplicationFile prev_remote_file = (ReplicationFile)prev_remote_map.get(remote_file.name);
                            	
                            	/* Delete remote file only if it was not changed since the previous run */
                            
                            	boolean remote_deleted = false;                            	
                        		
                            	if (! remote_file.is_dir) {
	                            	// A remote file newer than its previous-run snapshot is kept,
	                            	// so a remote change since the last run is not removed because
	                            	// of the local deletion.
	                            	if (! remote_file.isNewerThan(prev_remote_file)) {
	                            		
	                            		log.info("Deleting remote file that was deleted on local server: " + remote_file.full_path);
	                            		
	                                    remote_deleted = rtRemoteDelete(rpc, remote_file); 
	                                    
                                        if (remote_deleted) {
                                            _job.get_summary().remoteFileDelete();
                                        }
                                        else{
                                            log.error("Failed to delete remote file: " + remote_file.full_path);                                            
                                        }
	                                }                            	
	                            }
                            	else {
                            		
	                           		// Folders are deleted on the remote without the newer-than
	                           		// check. On success, the folder's maps are dropped under the
	                           		// "//" key form so the finally block does not save them back.
	                           		log.info("Deleting remote folder that was deleted on local server: " + remote_file.full_path);
	                                   
	                           		remote_deleted = rtRemoteDelete(rpc, remote_file);
	                                
	                                if (remote_deleted) {
	                                	String path = remote_file.rel_path;
	                                	if (! path.startsWith("//"))
	                                		path = "//" + path;
	                                	removePrevMap (path);
	                                	prevMapsCache.remove (path);
	                                
	                            		_job.get_summary().remoteDirDelete();
	                                }
	                                else {
	                                    log.info("Failed to delete remote folder: " + remote_file.full_path);                                            
	                                }
	                            }
                            	
                                /* Remove file from our cache */
                            	prev_local_map.remove(local_file.name);
                            	// The remote snapshot entry is removed only after a successful
                            	// delete, while the local entry is always removed.
                            	if (remote_deleted)
                            		prev_remote_map.remove(remote_file.name); /* Remove it */
	                            
                                continue;
                            }
                            else if (sync_type == '1' && doUpload) {
                                // Sync type '1' with uploads applies the local deletion straight
                                // to the remote file.
                                log.info("Deleting remote file that was deleted on local server: " + remote_file.full_path);
                                boolean deleted = rtRemoteDelete(rpc, remote_file);
                                if (deleted) {
                                    _job.get_summary().remoteFileDelete();
                                }
                                else{
                                    log.error("Failed to delete remote file: " + remote_file.full_path);                                            
                                }
                                
                                continue;                            		
                            }

                            // Otherwise, with downloads allowed, a new copy is fetched.
                            // local_exists is passed as false, so doDownload's skip test and its
                            // delta path are bypassed and a plain download runs.
                            if (doDownload) {
                                log.info("Downloading a new copy of file that was deleted on local server");
                                doDownload(start_dir, sync_type, local_path, local_file, remote_file, false, prev_local_map);
                                if (sync_type == '2') {
                                    prev_local_map.put(local_file.name, local_file);
                                    prev_remote_map.put(remote_file.name, remote_file);
                                }
                            }
                            continue;
                            
                        case 3:
                        {
                        	/* Delete local file if it doesn't exist on remote server */
                        	if (sync_type == '1' && !doUpload && remote_file.modified == 0L) {
                                // Sync type '1' without uploads treats a remote entry whose
                                // modified value is 0 as missing on the remote, so the local file
                                // is deleted rather than copied.
                                log.info("Deleting local file that does not exist on remote server: " + local_file.full_path);

                                boolean deleted = rtLocalDelete(local_file);
                                if (deleted) {                                
                                    if (local_file.is_dir) {
                                		_job.get_summary().localDirDelete();
                                    }
                                    else {
		                            	_job.get_summary().localFileDelete();
                                    }
                                }
                                else{
                                    log.error("Failed to deleting local file: " + local_file.full_path);                                            
                                }
                                continue;
                            }

                            // Starts at 1, so folders and skipped files still reach the ACL step.
                            int status = 1;
                            
                            /* Download file from remote node if allowed, then upload if allowed */
                            if (!local_file.is_dir) {
	                            if (doDownload) {                            	
	                                // local_exists is passed as true because the filters above
	                                // only let add/change events through when the local file
	                                // exists.
	                                status = doDownload(start_dir, sync_type, local_path, local_file, remote_file, true, prev_local_map);
	                            }
	                            
	                            if (status == 1 && doUpload) {
	                                status = doUpload(start_dir, sync_type, local_path, local_file, remote_file, prev_remote_map);
	                            }                            		
                            }

                            /* Update ACL (only if file OR if it's a folder as we don't transfer it on its own) */
                            if (status == 1 || local_file.is_dir) {

	                            // The direction is reversed from the remote pass. Sync type '2' or
	                            // uploads copy the local ACL to the remote, and downloads alone
	                            // copy the remote ACL onto the local file.
	                            if ((sync_type == '2') || doUpload) {                            	
	                            	log.info("Replacing ACL of remote file with new ACL set on local server: " + remote_file.full_path);
		                            rtRemoteSetAcl(rpc, remote_file.full_path, local_file.full_path);	                                
	                            }
	                            else if (doDownload) {
	                            	log.info("Replacing ACL of local file with new ACL set on remote server: " + local_file.full_path);	                                
                                    rtLocalSetAcl(rpc, remote_file.full_path, local_file.full_path);                                    
	                            }	                            	
                            }
	 
                            if (sync_type == '2') {
                            	prev_local_map.put(local_file.name, local_file);
                            	prev_remote_map.put(remote_file.name, remote_file);
                            }
                            
                            continue;
                        }

                        case 4:
                        {
                        	// Renames stay whole here when breakRenameEvents was skipped for local
                        	// events: sync type '2', or sync type '1' with uploads.
                        	boolean convertRename2Add = false;
                        	
                            /* Rename a remote file that was renamed on a local server */
                            if (sync_type == '2' || (sync_type == '1' && doUpload)) {
                                log.info("Renaming a remote file that was renamed on local server: " + local_file.oldFilename);

                                // The rename is done on the remote side over RPC from the local
                                // file's entry. A false result turns the rename into an add.
                                boolean renamed = rtRemoteRename(rpc, local_file);

                                if (prev_maps_available) {   
                                	// Old entries are removed by the last component of
                                	// oldFilename, which getName returns whether it is resolved
                                	// under localDir or under remoteDir.
                                	prev_local_map.remove(new File(localDir, local_file.oldFilename).getName());
                                	prev_remote_map.remove(new File(remoteDir, local_file.oldFilename).getName());                                	
	                                if (renamed) {                                	
	                                	remote_file.copyAttributesFrom(local_file);
	                                	prev_local_map.put(local_file.name, local_file);
                                		prev_remote_map.put(remote_file.name, remote_file);
	                                }
                                }
                                
                                if (! renamed) {
                                	convertRename2Add = true;
                                }
                            }

                            /* Process the rename as an add */
                            if (convertRename2Add) {
                            	// break hands the file to the shared add/change code below, while
                            	// continue skips it.
                            	break;
                            }
                            continue;
                        }

                        default:
                            continue;
                        }

                        /* Delete local file if it doesn't exist on remote server */
                        if (sync_type == '1' && !doUpload && remote_file.modified == 0L) {
                            // Same rule as action 3: in sync type '1' without uploads, a file
                            // whose remote entry has modified 0 is deleted locally.
                            log.info("Deleting local file that does not exist on remote server: " + local_file.full_path);

                            boolean deleted = rtLocalDelete(local_file);
                            if (deleted) {
                                if (local_file.is_dir) {
                                    _job.get_summary().localDirDelete();
                                }
                                else {
                                    _job.get_summary().localFileDelete();
                                }
                            }
                            else {
                                log.error("Failed to delete local file: " + local_file.full_path);
                            }
                            continue;
                        }

                        // Downloads first, then uploads only if nothing was downloaded, as in the
                        // remote pass.
                        int status = 1;
                        if (doDownload) {
                            status = doDownload(start_dir, sync_type, local_path, local_file, remote_file, true, prev_local_map);
                        }
                        if (status == 1 && doUpload) {
                            status = doUpload(start_dir, sync_type, local_path, local_file, remote_file, prev_remote_map);
                        }
                        if (sync_type == '2') {
                            prev_local_map.put(local_file.name, local_file);
                            prev_remote_map.put(remote_file.name, remote_file);
                        }
                    }
                    else {
                        log.debug("Ignore ADD/CHANGE event for for " + local_file.rel_path + "; local file does not exist");
                    }
                }

                /* Confirm reading of events */
                localSubscriber.confirm();
            }

        } catch (Exception e) {   
        	
            // Logs the message at error level and the stack trace at debug level.
            log.error("Realtime replication aborted, reason: " + e.getMessage());
            log.debug("", e);

            // Failures while clearing ignores are swallowed here, so the exception rethrown below
            // is the original one.
            try { localPublisher.clearIgnores(); } catch (Exception my_e) { }
            try { remotePublisher.clearIgnores(); } catch (Exception my_e) { }
            
            // Rethrown unchanged; the finally block runs before it reaches the caller.
            throw e;
        } finally {
        	
			/* In Auto-Sync mode, the prev maps have been updated in memory
			 * so we save them again
			 */
        	if (sync_type == '2') {
        		 
            	// Every directory whose maps were loaded this session is written back, including
            	// ones only read, because entries may have been added or removed in memory.
            	Iterator paths = prevMapsCache.keySet().iterator();
            	
            	while (paths.hasNext()) {
            		String path = (String)paths.next();
            		Map[] maps = (Map[])prevMapsCache.get(path);
            		
		            Map prev_remote_map = maps[0];
		            Map prev_local_map = maps[1];
		            
		            // saveMaps takes the local map before the remote one, the reverse of the array
		            // order.
		            saveMaps (path, prev_local_map, prev_remote_map);	            		
            	}
        	}		           	
        	
        	prevMapsCache.clear();
            
            // Ignores on both publishers are cleared on every exit, whether normal or exceptional.
            localPublisher.clearIgnores();
            remotePublisher.clearIgnores();            
        }

        /* No file system events were processed */
        if (remote_fs_events_count + local_fs_events_count == 0)
            return 10;
        
        // Reached only when the loop ended because both sides returned no events and there was no
        // stop request or exception. The session returns 10 above if no event arrived at all, and
        // 0 here otherwise.
        log.info("Realtime Replication session finished.");
            
        return 0;
    }

    /**
     * Normalizes both paths before comparing them, so "." and ".." segments are resolved.
     * Path.startsWith compares whole components: with localDir "/data", the path "../etc/x"
     * becomes "/etc/x" and fails, and "/data2/x" fails as well.
     */
    private boolean isWithinLocalDir(String rel_path) {
        Path base = new File(localDir, ".").getAbsoluteFile().toPath().normalize();
        Path target = new File(localDir, rel_path).getAbsoluteFile().toPath().normalize();
        return target.startsWith(base);
    }

    /**
     * Scans every event in the list for the same relative path and reports whether one is not more
     * than two seconds older than the given timestamp. Both passes use it to skip a deletion when
     * the other side has a newer event for that path.
     */
    private boolean findNewerEvents (List local_fs_events, String rel_path, long eventTimestamp) {

        for (int i = 0; i < local_fs_events.size(); i++) {

            DirChangeEvent event = (DirChangeEvent) local_fs_events.get(i);

            // Backslashes become slashes, so event paths compare equal to rel_path values written
            // with '/'.
            String eventFilename = event.getFilename().replace('\\', '/');
            
            /* 
             * Found an event for the same file.
             * If it's a newer event, no need to delete the file.
             */                            
            if (eventFilename.equals(rel_path)) {                                    
                // A difference above -2000 ms counts as newer, so events up to just under two
                // seconds older still match. Example: with a timestamp of 10,000, an event at
                // 8,001 gives -1,999, which is true; an event at 8,000 gives -2,000, which is
                // false.
                long timeDiff = event.getTimestamp().getTime() - eventTimestamp;
                if (timeDiff > -2000L)
                    return true;
            }
        }

        // An empty list, or one with no matching path, returns false and lets the deletion
        // proceed.
        return false;
    }

    
    /**
     * Returns 1 when the download is skipped, 100 when a plain download fails, and 0 otherwise.
     * Callers run doUpload only on 1, so a file is never both downloaded and uploaded in one step.
     */
    private int doDownload (String start_dir, char sync_type, File local_path, 
            		ReplicationFile local_file, ReplicationFile remote_file, boolean local_exists,
            		Map prev_local_map) throws Exception {
                                
        // Skips when the local file exists and is either identical or not older than the remote,
        // except in sync type '1', where any difference forces a download. Example: in sync type
        // '2', with different content and the local copy newer, the download is skipped; in sync
        // type '1', the same case downloads.
        if (local_exists && (!remote_file.isDifferentFrom(local_file) || !remote_file.isNewerThan(local_file))
                && !(sync_type == '1' && remote_file.isDifferentFrom(local_file)) ) {

            // The skip is counted here, which is why doUpload does not count it again when
            // downloads are enabled.
            _job.get_summary().skip();
            return 1;
        }

        boolean do_download, countStats;

        do_download = true;
        countStats = true;

        if (do_download) {
            log.info("Downloading file from remote server: " + remote_file);

            // The delta path is used only for an existing local file, not a folder, whose remote
            // size is above the dsync threshold and at most the dsync maximum, and only when dsync
            // transfer is supported. A size exactly equal to the threshold takes the plain path.
            if (local_exists && !local_file.is_dir &&
                    remote_file.sz > FRPGlobals.getInstance().getDSyncThreshold() && 
                    remote_file.sz <= FRPGlobals.getInstance().getDSyncMax() && dsyncTransferSupported) {
                // The local entry is refreshed from disk only after a successful delta transfer.
                if (dsync_download(start_dir, remote_file, local_file))
                    local_file.update(start_dir, local_path, checkFileCase, linkTransferSupported);
            }
            else if (local_exists && local_file.is_dir && !countStats) { // Directories only
                if (download(remote_file, true, countStats)) {
                    local_file.update(start_dir, local_path, checkFileCase, linkTransferSupported);
                }
            }
            else{
                // Plain download. On failure, the error is logged and sent as a live status entry,
                // and 100 is returned.
                if (download(remote_file, true, true))
                    local_file.update(start_dir, local_path, checkFileCase, linkTransferSupported);
                else {
                    log.error("Download failed " + remote_file.rel_path);
                    liveStatusSender.addEntry(jobID, "<b>Failed</b> replication of " + remote_file.rel_path);
                    return 100;
                }
            }
        }

        // Also returned when dsync_download reports false, so only the plain path reports 100.
        return 0;        
    }

    
    /**
     * Returns 0 after an upload attempt, 100 when a plain upload fails, and 1 when no upload is
     * needed. On success, the remote entry takes the local file's attributes.
     */
    private int doUpload (String start_dir, char sync_type, File local_path, 
            ReplicationFile local_file, ReplicationFile remote_file, Map prev_remote_map) throws Exception {

        if (sync_type == '2') {
        	
        	// In sync type '2', the local entry is refreshed from disk first, so the comparison
        	// below uses the file's current state rather than the state captured with the event.
        	File f = new File (localDir, local_file.rel_path);
        	
        	/* Refresh the local file's attributes */
        	local_file.update (start_dir, f, checkFileCase, linkTransferSupported);
        }
        
        /* Different and newer, or different in mirror mode */
        if ((local_file.isDifferentFrom(remote_file) && local_file.isNewerThan(remote_file)) ||
            (sync_type == '1' && local_file.isDifferentFrom(remote_file))) {

            boolean do_upload, countStats;

            do_upload = true;
            countStats = true;

            if (do_upload) {
                // Reached when the local file is different and newer, or, in sync type '1', simply
                // different.
                log.info("Uploading file to remote server: " + local_file);

                // The delta path requires a remote entry that exists (modified not 0), a regular
                // file, and a local size above the dsync threshold and at most the maximum, with
                // dsync support.
                if (remote_file != null && remote_file.modified != 0 && !local_file.is_dir &&
                        local_file.sz > FRPGlobals.getInstance().getDSyncThreshold() && 
                        local_file.sz <= FRPGlobals.getInstance().getDSyncMax() && dsyncTransferSupported) {
                    if (dsync_upload(start_dir, local_file, remote_file))
                        remote_file.copyAttributesFrom(local_file);
                }
                else if (remote_file != null && local_file.is_dir && !countStats) {
                    if (upload(local_file, true, countStats)) {
                        remote_file.copyAttributesFrom(local_file);
                    }
                }
                else {
                    // Plain upload. On failure, the error is logged and sent as a live status
                    // entry, and 100 is returned.
                    if (upload(local_file, true, true))
                        remote_file.copyAttributesFrom(local_file);
                    else {
                        log.error("Upload failed " + local_file.rel_path);
                        liveStatusSender.addEntry(jobID, "<b>Failed</b> replication of " + local_file.rel_path);
                        return 100;
                    }
                }
            }
            
            // Returned after the delta path as well, whether or not dsync_upload succeeded.
            return 0;
        }

        // When downloads are enabled, doDownload has already counted this file as skipped before
        // doUpload runs, so counting here is limited to upload-only runs.
        if (!doDownload)    // can't do mirror upload, so skip it
            _job.get_summary().skip();
        
        // 1 means nothing was uploaded, which lets the callers go on to the ACL step.
        return 1;
    }

    /**
     * Breaks all RENAME FSEvents into two events: ADD_FILE to add the new
     * file and DELETE_FILE to remove the old file with the old name.
     * 
     * This makes the algorithm way easier for the rest of the code because
     * we don't have to handle cases like rename file vs rename directory 
     */
    private void breakRenameEvents (List fileSystemEvents) {
    	
        if (fileSystemEvents.size() == 0)
            return;
        
        // The size is read again on every iteration, so the delete events appended below are
        // visited as well. Each original rename event is changed in place into an add.
        for (int i = 0; i < fileSystemEvents.size(); i++) {
            DirChangeEvent event = (DirChangeEvent) fileSystemEvents.get(i);
            // Action 4 marks a rename here.
            if (event.getAction() == 4) {
                // The clone keeps the new delete event separate from the original, which is
                // rewritten into an add next.
                DirChangeEvent event2 = (DirChangeEvent)event.clone();

                // Add this new delete event
            	event2.changeRenameToDelete();
            	// Appended after all existing events, so the list grows by one entry per rename.
            	fileSystemEvents.add(event2);
            	
            	//  and change this rename to add
            	event.changeRenameToAdd();
            }
        }
    }
    
    /**
     * Returns the seeded remote events, or null when none were set or after the first loop pass
     * has consumed them.
     */
    public List getInitialRemoteEvents() {
        return initial_remote_fs_events;
    }
    
    /**
     * Stores both lists as given, and the first loop pass later appends pulled events to them.
     * Either list may be null, in which case that side only pulls from its subscriber. Takes
     * effect only if called before the first pass reads the fields.
     */
    public void setInitialEvents (List initial_remote_fs_events, List initial_local_fs_events) {
        this.initial_remote_fs_events = initial_remote_fs_events;
        this.initial_local_fs_events = initial_local_fs_events;
    }
}
