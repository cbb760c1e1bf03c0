/*
 * Replicates a directory tree between this machine and a peer over TCP. replicate() first agrees
 * on capabilities and license checks through RPC. replicate(start_dir, ...) then takes one
 * directory at a time: it compares the local listing with the peer's, runs the delete, download
 * and upload passes chosen from the sync type, and recurses into subdirectories. Files go one at a
 * time through upload/download or are queued for bulkUpload/bulkDownload, and existing mid-sized
 * files can use differential transfer in dsync_upload/dsync_download. Two-way jobs save each
 * directory's local and remote listings as zipped map files, so a later run can tell a deletion
 * from a new file. The rt* helpers and the callback methods let other components drive single
 * operations and report per-file results, registering the paths they change with the event
 * publishers as ignored.
 */
package net.almevan.frp.engine.replication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.almevan.frp.config.multicast.receiver.LiveStatusSender;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.acl.AclException;
import net.almevan.frp.engine.acl.AclManager;
import net.almevan.frp.engine.acl.AclManagerFactory;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.model.DailySchedule;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.replication.bytesync.AbortByteSyncException;
import net.almevan.frp.engine.replication.bytesync.ByteSync;
import net.almevan.frp.engine.replication.bytesync.ByteSyncOptions;
import net.almevan.frp.engine.replication.bytesync.JarsyncByteSyncImpl;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisher;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisherProxy;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriber;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriberProxy;
import net.almevan.frp.engine.rt.replication.RTReplicationFile;
import net.almevan.frp.engine.rt.replication.RealTimeReplication;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.filter.RegexFilenameFilter;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;
import net.almevan.util.Platform;
import net.almevan.util.SnapService;
import net.almevan.util.io.DirChangeEvent;

/**
 * 
 * Common code for components that replicate directory trees
 * using tcp
 * 
 * 
 */
public class Replication implements SessionBuffer, ReplicationCallback {
	
	/**
	 * These capability flags start false and are set in replicate() from the peer's GetOSType
	 * answer combined with local settings; the transfer methods read them for every file.
	 */
	protected boolean dsyncTransferSupported = false;
	/**
	 * Whether filename case is kept in listings and map file names; replicate() chooses it from
	 * the sync type and both sides' case sensitivity, and it is passed into every listing and
	 * ReplicationFile built here.
	 */
	protected boolean checkFileCase;
	protected boolean localIsCaseSensitive;
	protected boolean remoteIsCaseSensitive;
	
	/**
	 * Folder for the per-directory map files; only prepareActionFlags sets it, and only for
	 * two-way jobs, which are also the only jobs for which saveMaps and fetchMaps touch map files.
	 */
	protected File parentDataDir;
	
	/**
	 * True only when the local and remote OS types are both 71; then directories that already
	 * exist are still sent, and createRemoteDir attaches attributes.
	 */
	protected boolean doGuardianAttributes = false;
	protected boolean bulkTransferSupported = false;
	protected boolean aclTransferSupported = false;
	protected boolean linkTransferSupported = false;
	protected boolean realtimeSupported = false;
	/**
	 * Local clock minus the estimated peer clock, in ms, measured once in replicate(); a two-way
	 * job can refuse to run when its absolute value exceeds the configured maximum.
	 */
	protected long systemTimeDiff = 0;
	/**
	 * Pending bulk work: bulkDownloadList holds {remote path, local path} arrays, bulkUploadList
	 * holds ReplicationFile entries, fileCheckList holds remote paths to test for writability, and
	 * filePairList holds {local path, remote path} arrays for the current send.
	 */
	protected List bulkDownloadList = new ArrayList();
	protected List bulkUploadList = new ArrayList();
	protected List fileCheckList = new ArrayList();
	protected List filePairList = new ArrayList();
	
	protected boolean _compress;
	protected byte[] rxBuffer;
	/**
	 * Scratch buffer handed out by getBuffer; it only grows and is reused across transfers.
	 */
	protected byte[] txBuffer;
	protected AclManager aclManager;
	
	protected SnapService snapService;
	protected int localOSType;
	protected int remoteOSType;
	
	protected boolean remoteForkSupported;
	protected boolean localForkSupported;
	
	public static final String RESOURCE_FORK_TRANSFER = "RESOURCE_FORK_TRANSFER";
	
	/**
	 * fileCount counts every counted transfer of the run; sentCount counts transfers since the
	 * last live status message and is reset by countTransfers.
	 */
	protected int fileCount = 0;
	protected int sentCount = 0;
	
	/**
	 * Thresholds for countTransfers: a live status message is sent after this many files or this
	 * many bytes since the last one, whichever is reached first.
	 */
	protected int SEND_FREQUENCY = 500; // files
	protected long SEND_BYTES_FREQUENCY = 25000000; // bytes
	
	/**
	 * byte_count holds the bytes since the last status message and is reset when one is sent;
	 * full_byte_count is the running total, reported divided by 1000.
	 */
	protected long byte_count = 0;
	protected long full_byte_count = 0;
	
	protected int refreshCounter = 1000;
	protected LiveStatusSender liveStatusSender;
	
	protected FRPJob _job;
	
	/**
	 * Read from the globals in the constructor; upload, download and both bulk methods allow this
	 * many attempts, so a value of zero makes them return false without sending anything.
	 */
	protected int retries; // retries in case of socket failure
	
	/**
	 * Status codes from replicate(); isSuccess treats OK, SKIPPED and RT_NOTHING_TO_REPLICATE as
	 * success and any other value, such as FAILED, as failure.
	 */
	public static final int OK = 0;
	public static final int SKIPPED = 1;
	public static final int FAILED = 100;
	public static final int RT_NOTHING_TO_REPLICATE = 10;
	
	protected Log log = null; // local log
	/**
	 * rpcParams and rpcResult are shared by the RPC calls in this class, so most calls clear the
	 * parameters first and read the result before the next call overwrites it; the rt* helpers
	 * build their own parameter map.
	 */
	protected Map rpcParams = new HashMap(); // rpc params
	protected Map rpcResult = null; // rpc return value
	protected RPCDriver rpc; // remote execution module
	
	/**
	 * Set only by prepareActionFlags from the first character of the sync type and isSourceLocal;
	 * the passes in replicate(start_dir, ...) read them to decide which delete, download and
	 * upload steps run.
	 */
	protected boolean doDeleteLocalBefore = false; // pre replication local
	protected boolean doDeleteRemoteBefore = false; // pre replication remote
	protected boolean doUpload = false; // upload flag
	protected boolean doDownload = false; // download flag
	protected boolean doDeleteLocalAfter = false; // post replication local
	protected boolean doDeleteRemoteAfter = false; // post replication remote
	protected boolean isSourceLocal = false; // local is source
	
	protected String jobID; // execution mode data
	protected TCPConnection tcpConnection; // TCP connection
	protected TCPConnection controlTcpConnection; // TCP connection
	/**
	 * When true, replicate() skips its final flush of pending bulk transfers.
	 */
	protected boolean rtMode;
	
	/**
	 * Upper-cased and trimmed in the constructor; only the first character is examined: 'M', 'C',
	 * '1' or '2'.
	 */
	protected String syncType;
	/**
	 * Both roots use forward slashes after the constructor, and paths are built by appending '/'
	 * and a relative path to them.
	 */
	protected String localDir; // path of the local dir
	protected String remoteDir; // path of the remote dir
	
	/**
	 * _includes and _excludes are lists of RegexFilenameFilter built by prepareFilters, or null
	 * when the job gave none; they are sent with GetFileList and also applied to the local
	 * listing, so both sides filter alike.
	 */
	protected List _includes;
	protected List _excludes;
	protected List _custom_filters;
	protected List twoWayMustDelete;
	
	protected boolean _encrypt;
	/**
	 * Pause value passed to the transfer routines and to do_throttle, which sleeps for half of it.
	 */
	protected int channelMs;
	
	/**
	 * Realtime event endpoints, all set together by setRealtimeResources; paths are registered as
	 * ignored with the publishers before this class changes them and unregistered afterwards.
	 */
	protected FileSystemEventSubscriber localSubscriber = null;
	protected FileSystemEventSubscriberProxy remoteSubscriber = null;
	protected FileSystemEventPublisher localPublisher = null;
	protected FileSystemEventPublisherProxy remotePublisher = null;
	
	protected DailySchedule schedule = null;
	
	/**
	 * Byte counts and timings fed by bytesUploaded and bytesDownloaded; its start timestamp is the
	 * time base for the throttle calculation.
	 */
	protected Statistics stat = null;
	
	// keeping reference for the current local/remote files in replication
	// used for updating timestamp after transfer
	protected ReplicationFile current_local_file = null;
	protected ReplicationFile current_remote_file = null;
	
	/**
	 * Minimum transfer time, in ms, between two throttle checks.
	 */
	private static final long THROTTLE_DURATION = 10; // ms
	/**
	 * Target rates derived in the constructor from the maximum rates and the channel percentage; a
	 * value of zero turns throttling off in that direction.
	 */
	private long uploadRate = 0;
	private long downloadRate = 0;
	/**
	 * Transfer time, measured from the stat start timestamp, at which the last throttle pause was
	 * taken; it only advances when a pause actually happens.
	 */
	private long uploadLastThrottle = 0;
	private long downloadLastThrottle = 0;
	
	/**
	 * Constructor
	 * 
	 * @param log
	 *            local log
	 * @param local_dir
	 *            local dir
	 */
	public Replication(Log log, FRPJob job, TCPConnection tcp_connection, TCPConnection control_tcp_conenction,
			String sync_type, boolean is_source_local, String local_dir,
			String remote_dir, List includes, List excludes, boolean encrypt,
			boolean compress, int channel_pct, long maxUploadRate, long maxDownloadRate) {
		stat = new Statistics();
		bulkDownloadList.clear();
		bulkUploadList.clear();
		fileCheckList.clear();
		filePairList.clear();
		
		this.log = log;
		this._job = job;
		this.jobID = this._job.getID();
		this.tcpConnection = tcp_connection;
		this.controlTcpConnection = control_tcp_conenction;
		// Only the first character is used later, so upper-casing lets a lower-case 'm' or 'c'
		// match; a null sync type throws here.
		this.syncType = sync_type.toUpperCase().trim();
		this.isSourceLocal = is_source_local;
		// Backslashes become forward slashes, so local and remote paths can be joined with '/'
		// whichever platform supplied them.
		this.localDir = local_dir.replace('\\', '/');
		this.remoteDir = remote_dir.replace('\\', '/');
		this._encrypt = encrypt;
		this._compress = compress;
		
		// set throttle
		if( channel_pct<=100 && channel_pct>=0 ) {
			// A percentage from 0 to 100 scales both maximum rates; for example maxUploadRate 8000
			// with channel_pct 25 gives 8000*25/100 = 2000. Integer division rounds down, and a
			// maximum of 0 leaves throttling off.
			uploadRate = (maxUploadRate*channel_pct)/100;
			downloadRate = (maxDownloadRate*channel_pct)/100;
		} else {
			log.warn(channel_pct + " is not a valid throttle value. Continuing without throttle...");
			// Any percentage outside 0..100, such as 150 or -1, falls back to the full maximum
			// rates.
			uploadRate = maxUploadRate;
			downloadRate = maxDownloadRate;
		}
		
		// Filters are built before any listing, because replicate(start_dir, ...) sends them to
		// the peer and also applies them locally.
		prepareFilters(includes, excludes);
		this._custom_filters = this._job.get_filters();
		
		// Must run after syncType and isSourceLocal are assigned above, because it reads both; for
		// two-way jobs it also reads the job's data dir.
		prepareActionFlags();
		File f = new File(this.localDir);
		// Creates the local root and any missing parents, so the first listing and the downloads
		// have a target; mkdirs returns false rather than throwing when the folder exists or
		// cannot be made.
		f.mkdirs();
		
		log.debug("Replication type " + sync_type);
		
		this.liveStatusSender = LiveStatusSender.getInstance();
		this.snapService = Platform.get_snap();
		
		this.retries = FRPGlobals.getInstance().getSendRetries();
	}
	
	public boolean isRtMode() {
		return rtMode;
	}
	
	// make include filters and exclude filters
	private void prepareFilters(List includes, List excludes) {
		// Both global switches apply to includes and excludes alike, and matching is always
		// case-insensitive here, whatever checkFileCase is set to later.
		boolean regexEnabled = FRPGlobals.getInstance().isFilterRegex();
		boolean matchFullpah = FRPGlobals.getInstance().isFilterFullpath();
		boolean ignoreCase = true;
		
		// An empty list yields null rather than an empty list, so null is what the listing and
		// GetFileList receive for "no filter"; a null argument throws here.
		if (includes.size() != 0) {
			// create include filter
			this._includes = new ArrayList();
			for ( Iterator i = includes.iterator() ; i.hasNext() ; ) {
				String p = (String) i.next();
				// replace separator slash in file path
				p = p.trim().replace('\\', '/');
				// convert simple regex to regexp
				if(!regexEnabled) {
					// In simple mode each pattern is converted by
					// RegexFilenameFilter.simpleToRegex; with regex mode on, the trimmed pattern
					// is used as given.
					p = RegexFilenameFilter.simpleToRegex(p);
				}
				RegexFilenameFilter filter = new RegexFilenameFilter(p, ignoreCase);
				filter.setMatchFullpath(matchFullpah);
				this._includes.add(filter);
			}
		} else {
			this._includes = null;
		}
		
		// Excludes follow exactly the same normalization and conversion as includes.
		if (excludes.size() != 0) {
			// create exclude filter
			this._excludes = new ArrayList();
			for ( Iterator i = excludes.iterator() ; i.hasNext() ; ) {
				String p = (String) i.next();
				// replace separator slash in file path
				p = p.trim().replace('\\', '/');
				// convert simple regex to regexp
				if(!regexEnabled) {
					p = RegexFilenameFilter.simpleToRegex(p);
				}
				RegexFilenameFilter filter = new RegexFilenameFilter(p, ignoreCase);
				filter.setMatchFullpath(matchFullpah);
				this._excludes.add(filter);
			}
		} else {
			this._excludes = null;
		}
		
	}
	
	/**
	 * Prepare flags: upload, download, delete before, delete after
	 */
	private void prepareActionFlags() {
		// Only the first character decides. Any other letter leaves every flag false, so
		// replicate() still walks the tree but neither transfers nor deletes anything.
		int sync_type = this.syncType.charAt(0);
		
		if (sync_type == 'M') {
			// if local is master we upload, otherwise we download
			this.doUpload = this.isSourceLocal;
			this.doDownload = !this.doUpload;
			this.doDeleteLocalBefore = false;
			this.doDeleteRemoteBefore = false;
			// Move: the source side is emptied after transfer. A local source gives upload plus
			// doDeleteLocalAfter; a remote source gives download plus doDeleteRemoteAfter.
			this.doDeleteLocalAfter = this.doUpload;
			this.doDeleteRemoteAfter = this.doDownload;
		} else if (sync_type == 'C') {
			// if local is master we upload, otherwise we download
			this.doUpload = this.isSourceLocal;
			this.doDownload = !this.doUpload;
			// Copy: one direction only, and nothing is deleted on either side.
			this.doDeleteLocalBefore = false;
			this.doDeleteRemoteBefore = false;
			this.doDeleteLocalAfter = false;
			this.doDeleteRemoteAfter = false;
		} else if (sync_type == '1') {
			// if local is master we upload, otherwise we download
			this.doUpload = this.isSourceLocal;
			this.doDownload = !this.doUpload;
			// One-way: before transferring, the target loses entries missing from the source. That
			// is the local side when downloading and the remote side when uploading.
			this.doDeleteLocalBefore = !this.doUpload;
			this.doDeleteRemoteBefore = this.doUpload;
			this.doDeleteLocalAfter = false;
			this.doDeleteRemoteAfter = false;
		} else if (sync_type == '2') {
			// always upload and download - direction of delete is based on
			// file timestamps
			this.doUpload = true;
			this.doDownload = true;
			// Both delete-before flags are set, but in replicate(start_dir, ...) two-way deletions
			// also need a previous map, so a first run deletes nothing and only merges the trees.
			this.doDeleteLocalBefore = true;
			this.doDeleteRemoteBefore = true;
			this.doDeleteLocalAfter = false;
			this.doDeleteRemoteAfter = false;
			// a reference to this.parentDir is needed when
			// creating snapshots
			this.parentDataDir = this._job.getDataDir();
		}
	}
	
	/**
	 * Perform replication
	 * 
	 * @return replication status code
	 */
	public int replicate() {
		// Resets the per-run file counter and builds the RPC driver on the current data
		// connection; every rpc call below and in the passes goes through it.
		this.fileCount = 0;
		this.rpc = new RPCDriver(this.tcpConnection);
		
		int lret = OK;
		
		try {
			// check license ...
			if (!AppInfo.getInstance().allowReplication()) {
				// The local license check comes before any network call, so an invalid license
				// fails the job without contacting the peer.
				log.warn("License is invalid. Replication job has aborted.");
				liveStatusSender.addEntry(jobID, "Job aborted due to invalid license key for one of this job's servers.");
				return FAILED;
			}
			
			// Realtime subclasses use this same method; the summary records which mode ran.
			if (this instanceof RealTimeReplication) {
				log.info("Replication mode: REAL-TIME");
				this._job.get_summary().setRealtimeMode(true);
			} else {
				log.info("Replication mode: DIR-WALK");
				this._job.get_summary().setRealtimeMode(false);
			}
			
			// Local capabilities are only logged here; the decisions below read the peer's
			// GetOSType answer.
			Map localCapabilities = new HashMap();
			FRPGlobals.getInstance().populateCapabilities(localCapabilities);
			log.info("Local server capabilities: " + localCapabilities.toString());
			
			rpcParams.clear();
			
			// Timing the GetOSType call lets the peer's clock reading be corrected for half the
			// round trip.
			long rpcStart = System.currentTimeMillis();
			long mySystemTime = System.currentTimeMillis();
			
			rpcResult = rpc.callFunction("GetOSType", rpcParams);
			
			long rpcTime = System.currentTimeMillis() - rpcStart;
			
			log.info("Remote server capabilities: " + rpcResult.toString());
			
			long peerSystemTime = ((Long) rpcResult.get("system.current_time")).longValue();
			
			// Example: the local time is 10,000 ms, the call takes 200 ms and the peer reports
			// 10,600; the diff is 10,000 - (10,600 - 100) = -500, meaning the peer's clock is
			// about 500 ms ahead.
			this.systemTimeDiff = mySystemTime - (peerSystemTime - rpcTime / 2);
			
			if (syncType.charAt(0) == '2' && FRPGlobals.getInstance().isTwoWayEnforceSysTimeSync() &&
					Math.abs(this.systemTimeDiff) > FRPGlobals.getInstance().getTwoWayMaxSystemTimeDiff()) {
				// Only two-way jobs can be rejected for clock skew, and only when enforcement is
				// on; the absolute value is compared, so with a 2000 ms maximum a diff of -2500
				// fails.
				log.error("Can not execute 2-way replication, System time difference ("
						+ Math.abs(this.systemTimeDiff) + "ms)"
						+ " exceeds max allowed ("
						+ FRPGlobals.getInstance().getTwoWayMaxSystemTimeDiff() + "ms)");
				
				return FAILED;
			}
			
			// OSTYPE and OSFAMILY must be present; a missing entry throws, and the catch at the
			// end of this method returns FAILED.
			Integer osType = (Integer) rpcResult.get("OSTYPE");
			this.remoteOSType = osType.intValue();
			this.localOSType = Platform.get_OSType();
			
			String remoteOSFamily = (String) rpcResult.get("OSFAMILY");
			String localOSFamily = Platform.get_OSFamily();
			
			// server side opt. for multiple files at a time
			bulkTransferSupported = Boolean.TRUE.equals(rpcResult.get("bulk.transfer"));
			
			// server side opt. for diff sync.
			dsyncTransferSupported = Boolean.TRUE.equals(rpcResult.get("diff.sync"));
			
			// Boolean.TRUE.equals turns a missing or non-Boolean answer into false, so a peer that
			// omits a key simply loses that optional feature.
			remoteIsCaseSensitive = Boolean.TRUE.equals(rpcResult.get("case.sensitive.filenames"));
			
			// This key is required: the unboxing throws when it is absent, which ends in FAILED.
			remoteForkSupported = ((Boolean) rpcResult.get(RESOURCE_FORK_TRANSFER)).booleanValue();
			localForkSupported = Platform.isOSXResourceForksSupported();
			
			// ACL transfer needs the same OS family on both sides, the peer's s2s.acl capability
			// and local enablement; the block below narrows it further.
			aclTransferSupported = remoteOSFamily.equalsIgnoreCase(localOSFamily)
					&& Boolean.TRUE.equals(rpcResult.get("s2s.acl"))
					&& FRPRuntime.isAclTranferEnabled();
			
			if (aclTransferSupported) {
				aclManager = AclManagerFactory.getAclManager();
			}
			
			linkTransferSupported = FRPRuntime.isLinkTranferEnabled()
					&& Boolean.TRUE.equals(rpcResult.get("s2s.symlink"));
			
			if (aclTransferSupported) {
				rpcParams.clear();
				rpcParams.put("PATH", remoteDir);
				rpcResult = rpc.callFunction("IsAclEnabled", rpcParams);
				
				Boolean remoteAclEnabled = (Boolean) rpcResult.get("ENABLED");
				// Both ends must also support ACLs on the actual roots: the peer checks remoteDir
				// and this side tests localDir.
				boolean localAclSupported = aclManager.testAclSupport(localDir);
				
				aclTransferSupported = aclTransferSupported
						&& remoteAclEnabled.booleanValue()
						&& localAclSupported;
			}
			
			// local case-sensitivity defaults:
			// Windows - case insensitive
			// All others - case sensitive
			
			localIsCaseSensitive = (File.separatorChar == '/'); // Assume Unix
			
			log.debug("Path separator: " + File.separatorChar);
			
			// Both types must equal 71; a mismatch on either side turns the attribute handling
			// off.
			doGuardianAttributes = localOSType == 71
					&& remoteOSType == 71;
			
			log.debug("Bulk Transfer Support: " + bulkTransferSupported);
			log.debug("Diff Sync Transfer Support: " + dsyncTransferSupported);
			log.debug("ACL Transfer Support: " + aclTransferSupported);
			log.debug("Symlink Transfer Support: " + linkTransferSupported);
			
			checkFileCase = false;
			
			// Decides whether file names keep their case, based on the sync type and which side is
			// written to.
			switch (syncType.charAt(0)) {
				case '2':
					if (remoteIsCaseSensitive && localIsCaseSensitive) {
						checkFileCase = true;
					} else {
						checkFileCase = false;
					}
					
					break;
				// There is no break here: a move job turns bulk transfer off and then falls
				// through to the default rule.
				case 'M':
					bulkTransferSupported = false;
				default:
					// Case is kept when the side being written is case sensitive. Example: a
					// remote that ignores case and a case-sensitive local side with doDownload
					// gives true; the same pair with only doUpload gives false.
					if (remoteIsCaseSensitive) {
						if (doUpload) {
							checkFileCase = true;
						}
					} else if (localIsCaseSensitive) {
						if (doDownload) {
							checkFileCase = true;
						}
					}
					
					break;
			}
			
			// if source and target file system are totaly case sensitive, we
			// can enable case-sensivity
			
			// this if will have no effect on 2-WAY sync
			if (remoteIsCaseSensitive && localIsCaseSensitive) {
				// Overrides the switch whenever both sides are case sensitive, so a
				// one-directional job also keeps case then.
				checkFileCase = true;
			}
			
			log.debug("Local case-sensitive filenames: " + localIsCaseSensitive);
			log.debug("Remote case-sensitive filenames: " + remoteIsCaseSensitive);
			log.debug("Case-sensitivity of filenames " + (checkFileCase ? "enabled" : "disabled"));
			
			// check license has not been shared
			rpcParams.clear();
			// Sends this installation's issued key; the peer reports whether the keys are equal,
			// its cookie, and whether it allows replication.
			rpcParams.put("KEY", AppInfo.getInstance().getIssuedKey());
			rpcResult = rpc.callFunction("KeyEqual", rpcParams);
			Boolean keyEquals = (Boolean)rpcResult.get("EQUAL");
			String returnCookie = (String)rpcResult.get("COOKIE");
			Boolean allowReplication = (Boolean)rpcResult.get("ALLOW_REPLICATION");
			
			if (!Boolean.TRUE.equals(allowReplication)) {
				log.warn("License is invalid. Replication job has aborted.");
				liveStatusSender.addEntry(jobID, "Job aborted due to invalid license key for one of this job's servers.");
				return FAILED;
			}
			
			if (AppInfo.getInstance().isLicensed()) {
				int retCookie = 0;
				try {
					// A missing or non-numeric cookie becomes 0 and is then compared like any
					// other value.
					retCookie = Integer.parseInt(returnCookie);
				} catch (Exception e) {
					retCookie = 0;
				}
				
				// A cookie that differs from this runtime's, together with an equal key, is
				// treated as one key in use on two servers: the key is removed locally and the job
				// fails. A matching cookie lets the job continue.
				if (retCookie != FRPRuntime.getCookie()) {
					if (Boolean.TRUE.equals(keyEquals)) {
						AppInfo.getInstance().removeKey();
						log.warn("License key is shared by this job's servers. Job will not run.");
						return FAILED;
					}
				}
			}
			
			// The root is "/", relative to both roots, and its remote listing is always fetched.
			lret = replicate("/", true);
			
			// do one more pass !
			if (!isSuccess(lret) && !_job.is_stop_requested()) {
				// One more full pass after 5 seconds, unless a stop was requested; its status
				// replaces the first one.
				Utils.pause(5000);
				lret = replicate("/", true);
			}
			
			// write any rest-of batch items
			if (bulkTransferSupported && !rtMode) {
				// Flushes leftovers of both bulk queues. When both directions are on, the upload
				// result decides the status, and a stop request turns the result into FAILED.
				boolean bulkTransferStatus = false;
				if (doDownload)
					bulkTransferStatus = bulkDownload(null, true);
				if (doUpload)
					bulkTransferStatus = bulkUpload(null, true);
				
				if (_job.is_stop_requested())
					lret = FAILED;
				else
					lret = bulkTransferStatus ? OK : FAILED;
			}
			
			if (isSuccess(lret)) {}
		} catch (Exception e) {
			// Any exception from the negotiation or the walk, including a missing required
			// capability, ends here; only its message is logged.
			log.error(e.getMessage());
			return FAILED;
		}
		
		return lret;
	}
	
	protected void removePrevMap(String start_dir) {
		// Deletes the map file of start_dir and, depth first, those of every subdirectory recorded
		// in its previous remote map, so a later pass over the same paths starts without previous
		// maps.
		Map[] prev_maps = fetchMaps(start_dir);
		Map prev_remote_map = prev_maps[0];
		
		Iterator i = prev_remote_map.values().iterator();
		while (i.hasNext()) {
			ReplicationFile replicationFile = (ReplicationFile) i.next();
			if (replicationFile.is_dir) {
				String path = replicationFile.rel_path;
				
				// Paths without a leading "//" get one before recursing.
				if (!path.startsWith("//")) {
					path = "//" + path;
				}
				
				removePrevMap(path);
			}
		}
		
		// The name must be derived exactly as in saveMaps and fetchMaps: start_dir plus ".list",
		// lower-cased when case is ignored, passed through PasswordService.encrypt, then '/', '+'
		// and '=' replaced by '_' so the result is one plain file name inside parentDataDir.
		String fmap = start_dir + ".list";
		
		if (!this.checkFileCase) {
			fmap = fmap.toLowerCase();
		}
		
		fmap = PasswordService.getInstance(log).encrypt(fmap);
		fmap = fmap.replace('/', '_');
		fmap = fmap.replace('+', '_');
		fmap = fmap.replace('=', '_');
		File mapFile = new File(this.parentDataDir, fmap);
		
		if (mapFile.exists()) {
			// A failed delete is only logged; the method continues and returns nothing.
			if (!mapFile.delete()) {
				log.warn("Cannot delete a previous map file for " + start_dir);
			}
		}
	}
	
	/**
	 * Recursive file replication function
	 * 
	 * @param start_dir
	 *            starting dir relative to init dirs
	 * @return replication status code
	 */
	protected int replicate(String start_dir, boolean fetchRemoteList) throws Exception {
		// Paths of 80 characters or more are shortened for the status messages only; logs keep the
		// full path.
		String short_dir_name = getPartialDirName(start_dir);
		log.info("Starting replication for: " + start_dir);
		liveStatusSender.addEntry(jobID, "Replicating directory " + short_dir_name);
		
		Map remote_file_map = null;
		
		if (fetchRemoteList) {
			// get a buffer of remote files for this directory
			rpcParams.clear();
			// The peer lists remoteDir plus start_dir with the same filters and the same case and
			// link settings as the local listing, so both maps are keyed by name in the same way.
			rpcParams.put("GET_PATH_ROOT_DIR", this.remoteDir);
			rpcParams.put("GET_PATH_START_DIR", start_dir);
			rpcParams.put("INCLUSIONS", this._includes);
			rpcParams.put("EXCLUSIONS", this._excludes);
			rpcParams.put("CUSTOM_FILTERS", this._custom_filters);
			rpcParams.put("ENABLE_CASE", this.checkFileCase ? Boolean.TRUE : Boolean.FALSE);
			rpcParams.put("ENABLE_LINK_TRANSFER", this.linkTransferSupported ? Boolean.TRUE : Boolean.FALSE);
			
			rpcResult = rpc.callFunction("GetFileList", rpcParams);
			
			rpcParams.clear();
			remote_file_map = (Map) rpcResult.get("FILE_MAP");
		} else {
			// Used when the parent saw no directory on the remote side: the remote is treated as
			// empty here without an RPC.
			remote_file_map = new HashMap();
		}
		
		int n_remote = remote_file_map.size();
		// A remote listing with more than 50000 entries makes the data connection reconnect before
		// any transfer in this directory.
		if (n_remote > 50000) {
			this.tcpConnection.reconnect();
		}
		
		// Reset here and recomputed from remote_dir_count before the subdirectories are visited.
		fetchRemoteList = false;
		int remote_dir_count = 0;
		
		// Stop requests are checked here and at every item of each pass; returning early skips
		// saveMaps, so the maps for this directory stay as they were.
		if (this._job.is_stop_requested()) {
			this.liveStatusSender.addEntry(this.jobID, "Aborting");
			return FAILED;
		}
		
		// Element 0 is the previous remote map and element 1 the previous local map, the order in
		// which saveMaps writes them; both are empty for non-two-way jobs or when no map can be
		// read.
		Map[] prev_maps = this.fetchMaps(start_dir);
		Map prev_remote_map = prev_maps[0];
		Map prev_local_map = prev_maps[1];
		
		// Without any previous entry, two-way deletions are skipped, because absence on one side
		// cannot be told apart from a new file on the other.
		boolean prev_maps_available = (prev_local_map.size() + prev_remote_map.size()) > 0;
		
		if (prev_maps_available) {
			log.debug("Local previous file count: " + prev_local_map.size());
			log.debug("Remote previous file count: " + prev_remote_map.size());
		}
		
		Map local_file_map = null;
		
		//// get a list of local files
		local_file_map = FileUtils.fileList(this.localDir, start_dir, this._includes, this._excludes, this._custom_filters, this.checkFileCase, this.linkTransferSupported);
		
		// Relative paths of the subdirectories seen on either side; a set, so a directory present
		// on both sides is visited once.
		Set dir_list = new HashSet();
		
		// Cleared by any failed transfer, so the maps of a partly synced directory are not
		// written.
		boolean saveMapsAfter = true;
		
		if (this.syncType.charAt(0) == '2') {
			if (this.doDeleteLocalBefore && prev_maps_available) {
				//// delete pass
				log.debug("Deleting local files that were deleted on remote server");
				
				Iterator i = local_file_map.values().iterator();
				while (i.hasNext()) {
					if (this._job.is_stop_requested()) {
						return FAILED;
					}
					
					ReplicationFile local_file = (ReplicationFile) i.next();
					
					ReplicationFile remote_file = (ReplicationFile) remote_file_map.get(local_file.name);
					ReplicationFile prev_local_file = (ReplicationFile) prev_local_map.get(local_file.name);
					ReplicationFile prev_remote_file = (ReplicationFile) prev_remote_map.get(local_file.name);
					
					log.debug("Local: " + local_file);
					log.debug("Remote: " + remote_file);
					
					// A local entry is deleted when the peer no longer has it but the previous
					// remote map did, meaning it was removed remotely since the last run. Example:
					// a.txt is in the previous remote map, missing from remote_file_map and
					// present locally, so it is deleted locally.
					if (remote_file == null && prev_remote_file != null) {
						boolean deleted = FileUtils.delete(local_file);
						
						if (deleted) {
							// Removing the entry through the iterator keeps it out of the upload
							// pass, so the remote deletion is not undone by uploading the file
							// again.
							i.remove();
							
							if (local_file.is_dir) {
								// A deleted directory also loses its own map files and those of
								// its subdirectories.
								removePrevMap(local_file.rel_path);
								this._job.get_summary().localDirDelete();
							} else {
								this._job.get_summary().localFileDelete();
							}
						}
					}
				}
			}
			
			if (this.doDeleteRemoteBefore && prev_maps_available) {
				//// delete pass
				log.debug("Deleting remote files that were deleted on local server");
				
				Iterator i = remote_file_map.values().iterator();
				while (i.hasNext()) {
					if (this._job.is_stop_requested()) {
						return FAILED;
					}
					
					ReplicationFile remote_file = (ReplicationFile) i.next();
					
					ReplicationFile local_file = (ReplicationFile) local_file_map.get(remote_file.name);
					ReplicationFile prev_local_file = (ReplicationFile) prev_local_map.get(remote_file.name);
					ReplicationFile prev_remote_file = (ReplicationFile) prev_remote_map.get(remote_file.name);
					
					log.debug("Local: " + local_file);
					log.debug("Remote: " + remote_file);
					
					// This is the same rule the other way round: a remote entry is deleted when it
					// is missing locally but the previous local map had it.
					if (local_file == null && prev_local_file != null) {
						log.info("Deleting remote file that was deleted on local server: " + remote_file.full_path);
						boolean deleted = false;
						
						// With realtime resources the delete goes through rtRemoteDelete, which
						// registers the path as ignored on the remote publisher; otherwise it is a
						// plain DeleteFile RPC.
						if (this.realtimeSupported) {
							deleted = rtRemoteDelete(this.rpc, remote_file);
						} else {
							rpcParams.clear();
							rpcParams.put("REPLICATION_FILE", remote_file);
							rpcResult = rpc.callFunction("DeleteFile", rpcParams);
							deleted = ((Boolean)rpcResult.get("STATUS")).booleanValue();
						}
						
						// Removed from the map even when the delete failed, so the download pass
						// does not bring the file back.
						i.remove();
						
						if (deleted) {
							if (remote_file.is_dir) {
								this._job.get_summary().remoteDirDelete();
								removePrevMap(remote_file.rel_path);
							} else {
								this._job.get_summary().remoteFileDelete();
							}
						} else {
							log.error("Failed to delete remote file/folder: " + remote_file.full_path);
						}
					}
				}
			}
		}
		else {
		
			if (this.doDeleteLocalBefore) {
				//// delete pass
				log.debug("Deleting local files that were deleted on remote server");
				
				// For a one-way job with a remote source, every local entry missing from the
				// remote listing is deleted; no previous map is needed, because the remote listing
				// alone defines what should exist.
				Iterator i = local_file_map.values().iterator();
				while (i.hasNext()) {
					if (this._job.is_stop_requested()) {
						return FAILED;
					}
					
					ReplicationFile local_file = (ReplicationFile) i.next();
					
					ReplicationFile remote_file = (ReplicationFile) remote_file_map.get(local_file.name);
					
					log.debug("Local: " + local_file);
					log.debug("Remote: " + remote_file);
					
					if (remote_file == null) {
						boolean deleted = FileUtils.delete(local_file);
						
						if (deleted) {
							i.remove();
							this._job.get_summary().localFileDelete();
						}
					}
				}
			}
			
			if (this.doDeleteRemoteBefore) {
				//// delete pass
				log.debug("Deleting remote files that were deleted on local server");
				
				// For a one-way job with a local source, every remote entry missing locally is
				// deleted, with the same realtime and plain RPC choice as above.
				Iterator i = remote_file_map.values().iterator();
				while (i.hasNext()) {
					if (this._job.is_stop_requested()) {
						return FAILED;
					}
					
					ReplicationFile remote_file = (ReplicationFile) i.next();
					
					ReplicationFile local_file = (ReplicationFile) local_file_map.get(remote_file.name);
					
					log.debug("Local: " + local_file);
					log.debug("Remote: " + remote_file);
					
					if (local_file == null) {
						boolean deleted = false;
						
						if (realtimeSupported) {
							deleted = rtRemoteDelete(rpc, remote_file);
						} else {
							rpcParams.clear();
							rpcParams.put("REPLICATION_FILE", remote_file);
							rpcResult = rpc.callFunction("DeleteFile", rpcParams);
							deleted = ((Boolean)rpcResult.get("STATUS")).booleanValue();
						}
						
						i.remove();
						
						if (deleted) {
							if (remote_file.is_dir) {
								this._job.get_summary().remoteDirDelete();
							} else {
								this._job.get_summary().remoteFileDelete();
							}
						} else {
							log.debug("Failed to delete remote file: " + remote_file.full_path);
						}
					}
				}
			}
		}
		
		if (this.doDownload) {
			//// download pass
			log.debug("Downloading files from remote server");
			
			// Download pass: walks the remote listing and pulls entries that the condition below
			// selects.
			Iterator i = remote_file_map.values().iterator();
			while (i.hasNext()) {
				if (this._job.is_stop_requested()) {
					return FAILED;
				}
				
				ReplicationFile remote_file = (ReplicationFile) i.next();
				
				// The local counterpart is looked up on disk by relative path rather than in
				// local_file_map, and is wrapped only if it exists.
				File f = new File(this.localDir, remote_file.rel_path);
				
				ReplicationFile local_file = null;
				
				if (f.exists()) {
					local_file = new ReplicationFile(start_dir, f, this.checkFileCase, this.linkTransferSupported);
				}
				
				// Remembered so that refreshFileModificationDate can stamp the transmitted
				// modification time onto these entries after a two-way transfer.
				current_local_file = local_file;
				current_remote_file = remote_file;
				
				log.debug("Local: " + local_file);
				log.debug("Remote: " + remote_file);
				
				if (remote_file.is_dir) {
					// Every remote directory is queued for recursion whether or not it needs
					// creating; remote_dir_count decides whether child listings are fetched.
					dir_list.add(remote_file.rel_path);
					remote_dir_count++;
				}
				
				// Transfers when the remote entry differs and is newer. A one-way job also
				// overwrites a local copy that differs even if it is newer, so the target ends up
				// matching the source.
				if ((remote_file.isDifferentFrom(local_file) && remote_file.isNewerThan(local_file)) 
						|| (this.syncType.charAt(0) == '1' && remote_file.isDifferentFrom(local_file))) {
					
					boolean do_download = true;
					boolean countStats = true;
					
					///////////////////create if dir//////////////////////
					if (remote_file.is_dir) {
						if (local_file == null) {
							// mkdirs is tried twice; if the folder still does not exist the whole
							// directory fails at once, before any map is saved.
							f.mkdirs();
							
							if (!f.exists()) {
								f.mkdirs();
								if (!f.exists()) {
									log.error("Directory could not be created " + f.getAbsolutePath());
									return FAILED;
								}
							}
							
							// The remote entry stands in for the new directory in local_file_map.
							local_file = remote_file;
							log.info("Created directory " + remote_file.rel_path);
							
							// With the attribute flag on, the folder is counted by the download
							// that follows, so counting it here would count it twice.
							if (!doGuardianAttributes) {
								this._job.get_summary().downloadFolder();
							}
						} else {
							countStats = false;
						}
						
						// Directories carry no content, so they are only transferred when the
						// attribute flag is on; otherwise creating them is enough.
						do_download = this.doGuardianAttributes;
					}
					///////////////////create if dir//////////////////////
					if (do_download) {
						if (local_file != null && !local_file.is_dir
								&& remote_file.sz > FRPGlobals.getInstance().getDSyncThreshold()
								&& remote_file.sz <= FRPGlobals.getInstance().getDSyncMax()
								&& dsyncTransferSupported) {
							//// differential sync

							if (dsync_download(start_dir, remote_file, local_file)) {
								// Differential sync is used only for an existing regular local
								// file with a size above the threshold and at most the maximum,
								// and only when the peer offered diff.sync; after success the
								// entry is refreshed from disk.
								local_file.update(start_dir, f, this.checkFileCase, this.linkTransferSupported);
							} else {
								// dsync_download already falls back to a full download, so false
								// here means the fallback failed too or the file was unreadable.
								saveMapsAfter = false;
							}
						}
						else if (local_file != null && local_file.is_dir && !countStats) {
							// An existing directory that is resent only for its attributes goes
							// direct, bypassing bulk, and is not counted as a download.
							if (download(remote_file, true, countStats)) {
								if (local_file == null) {
									local_file = remote_file;
								}
								
								local_file.update(start_dir, f, this.checkFileCase, this.linkTransferSupported);
							} else {
								saveMapsAfter = false;
							}
						} else {
							// With bulk support this may only queue the file, in which case true
							// means queued, not yet received.
							if (download(remote_file)) {
								if (local_file == null) {
									local_file = remote_file;
								}
								
								if (!bulkTransferSupported) {
									// files in bulk get updated after the transfer
									local_file.update(start_dir, f, this.checkFileCase, this.linkTransferSupported);
								}
							} else {
								saveMapsAfter = false;
								
								log.error("Download failed " + remote_file.rel_path);
								this.liveStatusSender.addEntry(this.jobID, 
									"<b>Failed</b> replication of " + remote_file.rel_path);
							}
						}
					}
				}
				else {
					// Unchanged entries count as skipped in the download pass; the upload pass
					// skips its own count when downloads are on, so each entry is counted once.
					this._job.get_summary().skip();
				}
				
				// local_file may be null if local file was not downloaded
				// so we need to put it in local map regardless
				local_file_map.put(remote_file.name, local_file);
			}
			
			// write any rest-of bulk download items
			if (bulkTransferSupported) {
				// Flushes what this directory queued before the upload pass and before recursion,
				// so subdirectories start with an empty download list.
				boolean status = bulkDownload(null, true);
				if (doUpload && !status) {
					// we don't want empty maps overwriting things
					saveMapsAfter = false;
				}
			}
		}
		
		if (this.doUpload) {
			//// upload pass
			log.debug("Uploading files to remote server");
			
			// Upload pass: walks local_file_map, which now also holds entries added by the
			// download pass.
			Iterator i = local_file_map.values().iterator();
			while (i.hasNext()) {
				if (this._job.is_stop_requested()) {
					return FAILED;
				}
				ReplicationFile local_file = (ReplicationFile) i.next();
				ReplicationFile remote_file = (ReplicationFile) remote_file_map.get(local_file.name);
				
				if (bulkTransferSupported && doDownload) {
					// bulk download put remote files in the local file map
					// we'll realign the actual local ReplicationFile info here
					File f = new File(this.localDir, local_file.rel_path);
					local_file.update(start_dir, f, this.checkFileCase, this.linkTransferSupported);
				}
				
				current_local_file = local_file;
				current_remote_file = remote_file;
				
				log.debug("Local: " + local_file);
				log.debug("Remote: " + remote_file);
				
				// Local directories join dir_list too; a directory counts toward remote_dir_count
				// only if the peer already has it.
				if (local_file.is_dir) {
					dir_list.add(local_file.rel_path);
					if (remote_file != null) {
						remote_dir_count++;
					}
				}
				
				// The same selection rule as the download pass, with local and remote swapped.
				if ((local_file.isDifferentFrom(remote_file) && local_file.isNewerThan(remote_file))  
						|| (this.syncType.charAt(0) == '1' && local_file.isDifferentFrom(remote_file))) {
					
					boolean do_upload = true;
					boolean countStats = true;
					
					// A directory missing on the peer is uploaded and counted; one that already
					// exists is resent only with the attribute flag on, and without counting.
					if (local_file.is_dir) {
						if (remote_file != null) {
							countStats = false;
							do_upload = this.doGuardianAttributes;
						}
					}
					
					if (do_upload) {
						// Differential upload is used only for an existing remote file and a local
						// regular file whose size lies in the diff-sync range, when the peer
						// supports it; on success the remote map takes the local entry.
						if (remote_file != null && !local_file.is_dir
								&& local_file.sz > FRPGlobals.getInstance().getDSyncThreshold()
								&& local_file.sz <= FRPGlobals.getInstance().getDSyncMax()
								&& dsyncTransferSupported) {
							//// file exist on target - use differential sync
							if (dsync_upload(start_dir, local_file, remote_file)) {
								remote_file = local_file;
							} else {
								saveMapsAfter = false;
							}
						}
						else if (remote_file != null && local_file.is_dir && !countStats) {
							if (upload(local_file, true, countStats)) {
								remote_file = local_file;
							} else {
								saveMapsAfter = false;
							}
						} else {
							if (upload(local_file)) {
								remote_file = local_file;
							} else {
								saveMapsAfter = false;
								
								log.error("Upload failed " + local_file.rel_path);
								this.liveStatusSender.addEntry(this.jobID,
									"<b>Failed</b> replication of " + local_file.rel_path);
							}
						}
					}
				}
				else {
					if (!this.doDownload) {
						// skip count is increased by download pass
						this._job.get_summary().skip();
					}
				}
				// After a successful upload the remote map holds the local entry; otherwise it
				// keeps the old remote entry, possibly null. This is what the saved remote map
				// records.
				remote_file_map.put(local_file.name, remote_file);
			}
			
			// Flushes leftover uploads before recursing, mirroring the download flush above.
			if (bulkTransferSupported) {
				// write any rest-of upload batch items
				boolean status = bulkUpload(null, true);
				if (doDownload && !status) {
					// we don't want empty maps overwriting things
					saveMapsAfter = false;
				}
			}
		}
		
		// saveMaps writes nothing for sync types other than two-way.
		if (saveMapsAfter) {
			saveMaps(start_dir, local_file_map, remote_file_map);
		}
		
		liveStatusSender.addEntry(jobID, "Done replicating directory " + short_dir_name);
		
		int total_sz = local_file_map.size() + remote_file_map.size();
		
		// Both maps are emptied and released before recursing, so a deep tree does not keep every
		// level's listings in memory at once.
		local_file_map.clear();
		remote_file_map.clear();
		local_file_map = null;
		remote_file_map = null;
		
		int lret = OK;
		// remote listing of subdirectories is needed only when
		// at least one directory exists on the remote side
		fetchRemoteList = remote_dir_count > 0;
		
		Iterator i = dir_list.iterator();
		while (i.hasNext()) {
			if (this._job.is_stop_requested()) {
				return FAILED;
			}
			
			String dd = (String) i.next();
			try {
				// Each subdirectory is tried up to twice; a SocketException pauses 5 s and
				// reconnects, then counts as FAILED for that attempt.
				lret = replicate(dd, fetchRemoteList);
			} catch (SocketException se) {
				log.debug("", se);
				
				Utils.pause(5000);
				log.warn("Reconnecting");
				this.tcpConnection.reconnect();
				lret = FAILED;
			}
			if (!isSuccess(lret)) {
				// 1 more pass
				try {
					lret = replicate(dd, fetchRemoteList);
				} catch (SocketException se) {
					log.debug("", se);
					
					Utils.pause(5000);
					log.warn("Reconnecting");
					this.tcpConnection.reconnect();
					lret = FAILED;
				}
			}
			
			// Move jobs remove a source subdirectory only after it replicated successfully; with
			// realtime on, the local publisher ignores the folder while it is deleted.
			if (isSuccess(lret)) {
				// do we delete local files after download?
				if (this.doDeleteLocalAfter) {
					File s_f = new File(this.localDir, dd);
					
					if (this.realtimeSupported) {
						this.localPublisher.addDirToIgnore(s_f.getAbsolutePath());
					}
					
					FileUtils.delete_dir(s_f, true);
					
					if (this.realtimeSupported) {
						this.localPublisher.removeDirToIgnore(s_f.getAbsolutePath());
					}
					
					log.debug("Deleted local files under " + s_f.getAbsolutePath());
				}
				
				// do we delete remote files after download?
				if (this.doDeleteRemoteAfter) {
					// The remote folder is deleted by path with KEEP_NON_EMPTY_DIRS set to "Y";
					// the result of that call is not checked.
					String s_dd = this.remoteDir + '/' + dd;
					
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.addDirToIgnore(s_dd);
						} catch (Exception ignore) {}
					}
					
					rpcParams.put("REPLICATION_FILE_PATH", s_dd);
					rpcParams.put("KEEP_NON_EMPTY_DIRS", "Y");
					
					this.rpcResult = rpc.callFunction("DeleteFile", rpcParams);
					
					log.debug("Deleted files on remote under " + s_dd);
					
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.removeDirToIgnore(s_dd);
						} catch (Exception ignore) {}
					}
				}
			} else {
				// if even one subdir fails we consider this replication failure
				log.error("Replication failed for " + dd);
			}
		}
		
		dir_list.clear();
		dir_list = null;
		
		log.info("Replication finished for " + short_dir_name);
		
		// The value returned is lret from the last subdirectory handled, or OK when dir_list was
		// empty.
		return lret;
	}
	
	protected boolean backupRemoteFile(ReplicationFile remote_file) {
		try {
			// Asks the peer to back up the file through BackupFile; any exception, or a STATUS
			// other than TRUE, yields false.
			rpcParams.clear();
			rpcParams.put("REPLICATION_FILE", remote_file);
			this.rpcResult = this.rpc.callFunction("BackupFile", this.rpcParams);
			
			Boolean result = (Boolean) this.rpcResult.get("STATUS");
			return Boolean.TRUE.equals(result);
		} catch (Exception e) {
			log.debug("Backup failed ", e);
			return false;
		}
	}
	
	protected boolean dsync_upload(String start_dir, ReplicationFile local_file, ReplicationFile remote_file) throws Exception {
		OutputStream ostream = null;
		File reconstruct = null;
		
		try {
			/////////// DIFF.SYNC max test before any delta generation /////////////
			long diff = Math.abs(local_file.sz - remote_file.sz);
			long max_diff = FRPGlobals.getInstance().getDSyncMax() / 2;
			
			if (diff > max_diff) {
				return upload(local_file);
			}
			/////////////////////////////////////////////////////////////////////////
			
			/////file check
			boolean readable = FileUtils.isReadable(this.log, local_file.full_path);
			
			// An unreadable file gets one more check after 3 seconds before it is skipped with
			// false, without any upload.
			if (!readable) {
				Utils.pause(3000);
				readable = FileUtils.isReadable(this.log, local_file.full_path);
			}
			
			if (!readable) {
				this.log.warn("File readability check failed ... skipping " + local_file.full_path);
				return false;
			}
			
			//// call get checksum map at remote machine!
			ByteSync bsync = new JarsyncByteSyncImpl();
			
			// The block length comes from the remote size, because the peer computes checksums
			// over its own copy; the same options go to the peer so both sides use one block size.
			int bsize = bsync.adaptBlockLength(remote_file.sz);
			
			ByteSyncOptions opts = new ByteSyncOptions();
			opts.setBlockSize(bsize);
			
			bsync.setOptions(opts);
			
			this.rpcParams.clear();
			
			this.rpcParams.put("DSYNC.OPTS", opts);
			this.rpcParams.put("FILE", remote_file.full_path);
			
			// 0 means no timeout
			int rpcTimeout = 0;
			this.rpcResult = this.rpc.callFunction("DSyncGetChecksumMap", this.rpcParams, true, rpcTimeout);
			Serializable csums = (Serializable) this.rpcResult.get("CSUM");
			
			this.rpcParams.clear();
			
			// A missing or empty checksum set aborts to the plain upload at the end, after the
			// finally block has run.
			if (csums == null || bsync.checksumPairsSize(csums) == 0) {
				throw new AbortByteSyncException();
			}
			
			File local = new File(local_file.full_path);
			
			// The delta is written beside the source as DSYNC_PREFIX plus its name; upload and the
			// callbacks recognize that prefix and then skip move deletion, the timestamp refresh
			// and realtime ignores for it.
			reconstruct = new File(local.getParentFile(), FileUtils.DSYNC_PREFIX
					+ local.getName());
			
			ostream = new FileOutputStream(reconstruct);
			
			bsync.createFileConstructor(local_file.full_path, csums, ostream);
			
			ostream.close();
			csums = null;
			
			ReplicationFile reconFile = new ReplicationFile(start_dir, reconstruct, this.checkFileCase, this.linkTransferSupported);
			
			// The remote target, not the delta, is ignored by the remote publisher for the whole
			// reconstruction; the finally block removes that entry.
			if (this.realtimeSupported) {
				try {
					this.remotePublisher.addFileToIgnore(remote_file.full_path);
				} catch (Exception ignore) {}
			}
			
			// Sent direct, so it is not left in the bulk queue, because DSyncReconstruct below
			// needs the delta to be on the peer already.
			if (!upload(reconFile, true, true)) {
				throw new Exception("Differential sync failed " + local_file.rel_path);
			}
			
			String acldata = null;
			
			if (this.aclTransferSupported) {
				AclManager aclManager = AclManagerFactory.getAclManager();
				
				try {
					acldata = aclManager.getAclData(local_file.full_path);
				} catch (AclException ae) {
					this.log.error("Failed to retrive ACL data for "
							+ local_file.full_path);
				}
			}
			
			// A missing or blank ACL is sent as the literal "none".
			if (acldata == null || (acldata != null && acldata.trim().length() == 0)) {
				acldata = "none";
			}
			
			//////// differential sync command
			this.rpcParams.clear();
			this.rpcParams.put("FILE", remote_file.full_path);
			this.rpcParams.put("MOD.TIME", new Long(local_file.modified));
			this.rpcParams.put("ACL", acldata);
			
			// When SUCCESS is not TRUE, control falls past the try block and the whole file is
			// uploaded normally.
			this.rpcResult = this.rpc.callFunction("DSyncReconstruct", this.rpcParams, true, rpcTimeout);
			Boolean success = (Boolean) this.rpcResult.get("SUCCESS");
			
			if (Boolean.TRUE.equals(success)) {
				// Statistics record the delta size as bytes transferred and the full file size as
				// handled.
				this._job.get_summary().dsyncTransferBytes(reconFile.sz);
				this._job.get_summary().dsyncHandledFile(local_file.sz);
				this.log.debug("Diff sync uploaded file " + local_file.rel_path);
				
				// For move jobs the local source is deleted only after the peer confirmed the
				// reconstruction.
				if (this.syncType.charAt(0) == 'M') {
					if (this.realtimeSupported) {
						this.localPublisher.addFileToIgnore(local.getAbsolutePath());
					}
					
					local.delete();
					
					if (this.realtimeSupported) {
						this.localPublisher.removeFileToIgnore(local.getAbsolutePath());
					}
					
					if (local.isDirectory()) {
						this._job.get_summary().localDirDelete();
					} else {
						this._job.get_summary().localFileDelete();
					}
					
					log.debug("Deleted local file (due to move command): "
							+ local.getAbsolutePath());
				}
				return true;
			}
		} catch (AbortByteSyncException abse) {
			// fall back to normal transfer
		} catch (Exception e) {
			this.log.error(e.getMessage());
			this.log.debug("", e);
			
			this.log.warn("Diff sync transfer failed. Executing normal transfer... ");
		} finally {
			// Runs on every path, including the early returns: it drops the remote ignore, closes
			// the stream again, deletes the delta file, and forces a GC with memory logged before
			// and after.
			if (this.realtimeSupported) {
				try {
					this.remotePublisher.removeFileToIgnore(remote_file.full_path);
				} catch (Exception ignore) {}
			}
			
			if (ostream != null) {
				ostream.close();
			}
			
			if (reconstruct != null) {
				reconstruct.delete();
			}
			
			log.info("Total, Free, Max - JVM Memory " + Runtime.getRuntime().totalMemory()
					+ ", " + Runtime.getRuntime().freeMemory() + ", "
					+ Runtime.getRuntime().maxMemory());
			log.info("Invoking Java GC after dsync upload...");
			System.gc();
			log.info("Total, Free, Max - JVM Memory " + Runtime.getRuntime().totalMemory()
					+ ", " + Runtime.getRuntime().freeMemory() + ", "
					+ Runtime.getRuntime().maxMemory());
		}
		
		// Fallback for an aborted or failed differential attempt: a normal upload, which may be
		// queued for bulk.
		return upload(local_file);
	}
	
	protected boolean dsync_download(String start_dir, ReplicationFile remote_file, ReplicationFile local_file) throws Exception {
		InputStream is = null;
		
		try {
			//////// DIFF.SYNC max test before any delta generation /////////////
			long diff = Math.abs(local_file.sz - remote_file.sz);
			long max_diff = FRPGlobals.getInstance().getDSyncMax() / 2;
			String acl;
			
			if (diff > max_diff) {
				return download(remote_file);
			}
			/////////////////////////////////////////////////////////////////////////
			
			// file check
			boolean readable = FileUtils.isReadable(this.log, local_file.full_path);
			
			if (!readable) {
				Utils.pause(3000);
				readable = FileUtils.isReadable(this.log, local_file.full_path);
			}
			
			if (!readable) {
				this.log.warn("File readability check failed ... skipping "
						+ local_file.full_path);
				return false;
			}
			
			///////// create checksum map/////////////
			ByteSync bsync = new JarsyncByteSyncImpl();
			
			// Here the checksums are computed locally, from the local copy, with a block length
			// based on its size.
			int bsize = bsync.adaptBlockLength(local_file.sz);
			
			ByteSyncOptions opts = new ByteSyncOptions();
			opts.setBlockSize(bsize);
			
			bsync.setOptions(opts);
			
			Serializable csums = bsync.createChecksumPairs(local_file.full_path);
			
			////////// call create reconsturct command at remote machine /////////
			this.rpcParams.clear();
			this.rpcParams.put("DSYNC.OPTS", opts);
			this.rpcParams.put("FILE", remote_file.full_path);
			this.rpcParams.put("CSUM", csums);
			// When ACL transfer is on, the peer is asked to return the file's ACL along with the
			// delta name.
			this.rpcParams.put("GET_ACL", new Boolean(this.aclTransferSupported));
			
			int rpcTimeout = 0;
			this.rpcResult = this.rpc.callFunction("DSyncCreateReconstructor", 
					this.rpcParams, true, rpcTimeout);
			
			// The peer answers with the name of the delta file it wrote beside its copy; an empty
			// name aborts to a full download.
			String reconFileName = (String) this.rpcResult.get("DSYNC.FILE");
			acl = (String) this.rpcResult.get("ACL");
			
			// no reconstruction file was created at the remote side
			if (reconFileName == null || reconFileName.length() == 0) {
				throw new AbortByteSyncException();
			}
			/////////////////////////////////////////////////////////////////////////
			
			File fremote = new File(remote_file.full_path);
			// The delta is addressed on the peer inside remote_file's folder, and a file of the
			// same name is expected beside the local file once downloaded.
			File frecon = new File(fremote.getParentFile(), reconFileName);
			ReplicationFile recon_file = new ReplicationFile(start_dir, frecon, this.checkFileCase, this.linkTransferSupported);
			
			// path to reconstruction file on local file system
			File flocal = new File(local_file.full_path);
			File lrecon = new File(flocal.getParentFile(), reconFileName);
			
			// The local target is ignored by the local publisher until the finally block, covering
			// the delete and rename below.
			if (this.realtimeSupported) {
				this.localPublisher.addFileToIgnore(local_file.full_path);
			}
			
			if (download(recon_file, true, true)) {
				is = new FileInputStream(lrecon);
				// The local file and the delta produce TEMP_FILE_CODE plus the name in the same
				// folder; the original is then deleted and the temp file renamed over it, and a
				// failed rename aborts to a full download.
				bsync.reconstructFile(local_file.full_path, is, FileUtils.TEMP_FILE_CODE);
				is.close();
				lrecon.delete();
				
				File newFile = new File(flocal.getParentFile(), FileUtils.TEMP_FILE_CODE + flocal.getName());
				flocal.delete();
				if (!newFile.renameTo(flocal)) {
					throw new Exception("Differential sync failed " + local_file.rel_path);
				}
				
				flocal = new File(local_file.full_path);
				// The modification time is taken from the remote entry, and the ACL returned by
				// the peer is applied when ACL transfer is on.
				flocal.setLastModified(remote_file.modified);
				
				if (this.aclTransferSupported) {
					FileUtils.setAcl(local_file.full_path, acl);
				}
				
				this._job.get_summary().dsyncTransferBytes(recon_file.sz);
				this._job.get_summary().dsyncHandledFile(remote_file.sz);
				
				this.log.debug("Diff sync downloaded file "
						+ local_file.rel_path);
				
				// For move jobs the remote source is deleted by path once the local copy is
				// rebuilt.
				if (this.syncType.charAt(0) == 'M') {
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.addDirToIgnore(remote_file.full_path);
						} catch (Exception ignore) {}
					}
					
					this.rpcParams.clear();
					this.rpcParams.put("REPLICATION_FILE_PATH", remote_file.full_path);
					this.rpcResult = this.rpc.callFunction("DeleteFile", this.rpcParams);
					
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.removeDirToIgnore(remote_file.full_path);
						} catch (Exception ignore) {}
					}
					
					if (remote_file.is_dir) {
						this._job.get_summary().remoteDirDelete();
					} else {
						this._job.get_summary().remoteFileDelete();
					}
					
					log.debug("Deleted remote file (due to move command): "
							+ remote_file.full_path);
				}
				
				return true;
			}
			
			// Reached when the delta download failed; the catch below logs it and the method falls
			// back to a full download.
			throw new Exception("Differential sync failed " + local_file.rel_path);
		} catch (AbortByteSyncException abse) {
			// fall back to normal transfer
		} catch (Exception e) {
			this.log.error(e.getMessage());
			this.log.debug("", e);
			
			this.log.warn("Diff sync transfer failed. Executing normal transfer.");
		} finally {
			if (this.realtimeSupported) {
				this.localPublisher.removeFileToIgnore(local_file.full_path);
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException ie) {
					// ignore
				}
			}
			
			log.info("Total, Free, Max - JVM Memory " + Runtime.getRuntime().totalMemory()
					+ ", " + Runtime.getRuntime().freeMemory() + ", "
					+ Runtime.getRuntime().maxMemory());
			
			log.info("dsync download completed, invoking Java GC");
			System.gc();
			
			log.info("Total, Free, Max - JVM Memory " + Runtime.getRuntime().totalMemory()
					+ ", " + Runtime.getRuntime().freeMemory() + ", "
					+ Runtime.getRuntime().maxMemory());
		}
		
		return download(remote_file);
	}
	
	protected void do_throttle() {
		if (this.channelMs > 0) {
			// Example: channelMs 200 pauses 100 ms; zero or negative values do not pause.
			Utils.pause(this.channelMs / 2);
		}
	}
	
	private boolean createRemoteDir(String remote_path, String local_path) {
		try
		{
			// Asks the peer to create the folder through MakeDirectory and returns its CREATED
			// answer; any exception is logged at debug level and gives false.
			this.rpcParams.clear();
			this.rpcParams.put("MKDIR", remote_path);
			
			if ((this.localOSType == this.remoteOSType)
				&& (this.localOSType == 71))
			{
				// Folder attributes are read locally and sent only when both OS types are 71.
				byte[] attributes = this.snapService.getGuardianFileAttributes(local_path);
				this.rpcParams.put("ATTRIBUTES", attributes);
			}
			
			this.rpcResult = this.rpc.callFunction("MakeDirectory", this.rpcParams);
			
			Boolean res = (Boolean) this.rpcResult.get("CREATED");
			
			this.rpcResult.clear();
			
			return Boolean.TRUE.equals(res);
		} catch (Exception e) {
			this.log.debug("", e);
		}
		
		return false;
	}
	
	protected String getPartialDirName(String start_dir) {
		// Example: a path of 90 characters ending in "/docs" is shown as ".../docs"; a long path
		// whose only slash is at index 0 is returned whole.
		if (start_dir.length() < 80) {
			return start_dir;
		}
		
		int pos = start_dir.lastIndexOf('/');
		if (pos > 0) {
			return "..." + start_dir.substring(pos);
		}
		
		return start_dir;
	}
	
	/**
	 * Upload method
	 * 
	 * @param local_file
	 *            input file
	 * @return true if ok or false otherwise
	 */
	protected boolean upload(ReplicationFile local_file) throws Exception {
		// Counted and eligible for bulk; see the three-argument form.
		return upload(local_file, false, true);
	}
	
	/**
	 * Upload method
	 * 
	 * @param local_file
	 *            input file
	 * @return true if ok or false otherwise
	 */
	protected boolean upload(ReplicationFile local_file, boolean direct, 
			boolean countStats) throws Exception {
		// Decremented once per call, including calls that only queue for bulk.
		this.refreshCounter--;
		
		// Unless direct, a peer with bulk support only gets the file queued; bulkUpload sends once
		// the batch passes the threshold or on a forced flush, and returns true while it only
		// queues.
		if (!direct && bulkTransferSupported) {
			return bulkUpload(local_file, false);
		}
		
		// Delta files skip realtime ignores, because dsync_upload registers the real target
		// itself.
		boolean sendRealtimeIgnore = realtimeSupported
				&& local_file.full_path.indexOf(FileUtils.DSYNC_PREFIX) == -1;
		
		// failed connections and server errors count as retries
		int retriesCounter = 0;
		// Each pass is one full request exchange; an exception or a non-OK final reply uses up one
		// attempt.
		while (retriesCounter < this.retries) {
			try {
				String remote_path = this.remoteDir + '/' + local_file.rel_path;
				
				DataOutputStream ostream = this.tcpConnection.getOut_stream();
				DataInputStream istream = this.tcpConnection.getIn_stream();
				
				String line;
				
				// send client request
				Utils.writeLine(ostream, "net.almevan.s2s.action=Upload");
				
				// wait for server read
				line = Utils.getNextLine(istream, 100);
				
				FRPGlobals globals = FRPGlobals.getInstance();
				boolean shouldLock = globals.isLockSourceFile();
				
				// The peer must first answer with the welcome message; any other reply drains the
				// input stream and fails without retrying.
				if (!globals.getFrpWelcomeMesg().equalsIgnoreCase(line)) {
					Utils.dissolve(istream);
					
					return false;
				}
				
				String sremote_path = remote_path;
				
				// Upload header, in order: remote path, size in bytes, whether local resource
				// forks are sent, and a RESERVED line.
				Utils.writeLine(ostream, sremote_path);
				
				String slocal_file_size = String.valueOf(local_file.sz);
				
				Utils.writeLine(ostream, slocal_file_size);
				Utils.writeLine(ostream, String.valueOf(this.localForkSupported));
				Utils.writeLine(ostream, "RESERVED");
				
				line = Utils.getNextLine(istream, 100);
				
				// wait for OK message
				if (!globals.getOk().equals(line)) {
					// A refused header counts as a skip with a warning and is not retried.
					this._job.get_summary().skip();
					this._job.get_summary().setWarning(true);
					this.log.error("Unable to replicate file " + local_file.rel_path);
					return false;
				}
				
				Key secret = null;
				if (this._encrypt) {
					secret = this.tcpConnection.getEncryption_key();
				}
				
				FileSendHelper helper = new FileSendHelper(this);
				
				List directoriesToIgnore = null;
				
				// Walks up from the target's parent, asking the peer through the remote
				// publisher's own RPC driver, until a folder exists. For /r/a/b/f.txt with only /r
				// present, /r/a/b and /r/a are ignored and counted as uploaded folders.
				if (sendRealtimeIgnore) {
					// Add all directories to be created by sending file to the ignore list
					boolean exists = true;
					String parentPath = new File(remote_path).getParent();
					
					do {
						this.rpcParams.clear();
						this.rpcParams.put("FILE_PATH", parentPath);
						this.rpcResult = this.remotePublisher.getRPCDriver().callFunction("FileExists", 
								this.rpcParams);
						
						exists = ((Boolean)rpcResult.get("EXISTS")).booleanValue();
						if (!exists) {
							if (directoriesToIgnore == null) {
								directoriesToIgnore = new ArrayList();
							}
							directoriesToIgnore.add(parentPath);
							_job.get_summary().uploadFolder();
							parentPath = new File(parentPath).getParent();
						}
					} while (!exists);
					
					// bulk-ignore
					try {
						if (directoriesToIgnore != null) {
							this.remotePublisher.addFileToIgnore(directoriesToIgnore);
						}
						this.remotePublisher.addFileToIgnore(remote_path);
					} catch (Exception ignore) {}
				}
				
				// in: local; out; remote
				long total = FileUtils.sendFile(this, this.log, local_file.full_path, 
						remote_path, ostream, this.channelMs,
						this._compress, secret, this.aclTransferSupported,
						this.linkTransferSupported, this.remoteForkSupported,
						shouldLock, helper);
				
				// sendFile returns the bytes sent, or a negative value when the file was skipped;
				// the flush pushes all data out before waiting for the peer's confirmation.
				ostream.flush();
				
				// wait for OK from server that file has been uploaded and
				// written
				line = Utils.getNextLine(istream, 100);
				
				if (sendRealtimeIgnore) {
					try {
						// bulk remove-ignore
						if (directoriesToIgnore != null) {
							this.remotePublisher.removeFileToIgnore(directoriesToIgnore);
						}
						this.remotePublisher.removeFileToIgnore(remote_path);
					} catch (Exception ignore) {}
				}
				
				// Bytes are counted before the confirmation is checked, so a retried attempt adds
				// its bytes again.
				this._job.get_summary().uploadBytes(
						total > 0 ? total : 0);
				if (total < 0) { // skipped 
					this._job.get_summary().skip();
				}
				
				// A non-OK confirmation repeats the whole exchange on the same connection.
				if (!globals.getOk().equals(line)) {
					retriesCounter++;
					continue;
				}
				
				this.log.debug("Uploaded file " + local_file.rel_path);
				
				// Folder or file counts and the live status counters only move when the caller
				// asked for statistics.
				if (countStats) {
					if (helper.isDir()) {
						this._job.get_summary().uploadFolder();
					} else {
						this._job.get_summary().uploadFile();
					}
					
					this.countTransfers(total);
				}
				
				// do we delete local files after upload?
				if (this.syncType.charAt(0) == 'M' && !helper.isDir()
						&& local_file.rel_path.indexOf(FileUtils.DSYNC_PREFIX) == -1) {
					// Move jobs delete the local file once the peer has confirmed it; directories
					// and delta files are kept.
					if (this.realtimeSupported) {
						this.localPublisher.addFileToIgnore(local_file.full_path);
					}
					
					File file = new File(local_file.full_path);
					file.delete();
					
					if (this.realtimeSupported) {
						this.localPublisher.removeFileToIgnore(local_file.full_path);
					}
					
					if (file.isDirectory()) {
						this._job.get_summary().localDirDelete();
					} else {
						this._job.get_summary().localFileDelete();
					}
				}
				
				// For two-way jobs the transmitted modification time is copied into the current
				// entries, except for names containing the upper-cased delta prefix.
				if (this.syncType.charAt(0) == '2'
						&& local_file.name
								.indexOf(FileUtils.DSYNC_PREFIX.toUpperCase()) == -1) {
					refreshFileModificationDate(
							local_file.name, helper.getTransmitedFileModificationDate());
				}
				
				return true;
			} catch (Exception e) {
				// Any exception reconnects the data connection, and the control connection when
				// there is one, and uses up one attempt.
				this.log.debug("", e);
				this.log.debug("Failed to send a file due to connection failure");
				this.log.debug("Reconnecting...");
				
				this._job.get_summary().setWarning(true);
				
				this.tcpConnection.reconnect();
				
				if (this.controlTcpConnection != null) {
					controlTcpConnection.reconnect();
				}
				
				retriesCounter++;
			}
		}
		
		return false;
	}
	
	private boolean bulkUpload(ReplicationFile local_file, boolean force) {
		boolean retStatus = true;
		
		FRPGlobals globals = FRPGlobals.getInstance();
		
		// A null file only flushes; otherwise the file is queued first.
		if (local_file != null) {
			bulkUploadList.add(local_file);
		}
		
		int sz = bulkUploadList.size();
		// Sends nothing unless forced or the batch exceeds the threshold, and never sends an empty
		// batch; for example, with a threshold of 100 the 101st queued file triggers the send.
		if (!(force || sz > globals.getBulkTxThreshold()) || sz <= 0) {
			return retStatus;
		}
		
		boolean shouldLock = globals.isLockSourceFile();
		
		int retriesCounter = 0;
		
		// The body returns after one exchange, or, after a send failure, shrinks the batch and
		// goes round again; retries bound how many times that can happen.
		while (retStatus && retriesCounter < this.retries) {
			// collect remote paths of the files to be checked for writability
			for (Iterator i = bulkUploadList.iterator(); i.hasNext();) {
				ReplicationFile replFile = (ReplicationFile) i.next();
				
				// since the copy operation is remote it's not possible
				// to test locally whether the user running FRP at remote 
				// site has permissions to write to a certain location
				String remote_path = this.remoteDir + '/'
						+ replFile.rel_path;
				
				// The peer is asked to check writability only for files above the threshold;
				// smaller files are sent without a check.
				if (replFile.sz > globals.getCheckWritabilityThreshold()) {
					fileCheckList.add(remote_path);
				}
			}
			
			try {
				Key secret = null;
				if (this._encrypt) {
					secret = this.tcpConnection.getEncryption_key();
				}
				
				this.log.debug("Bulk uploading... ");
				
				Map params = new HashMap();
				params.put("THROTTLE", new Integer(this.channelMs));
				params.put("ENCRYPT", this._encrypt ? Boolean.TRUE : Boolean.FALSE);
				params.put("COMPRESS", this._compress ? Boolean.TRUE : Boolean.FALSE);
				params.put(RESOURCE_FORK_TRANSFER, new Boolean(this.localForkSupported));
				
				DataOutputStream ostream = this.tcpConnection.getOut_stream();
				DataInputStream istream = this.tcpConnection.getIn_stream();
				
				String line;
				
				// send client request
				Utils.writeLine(ostream, "net.almevan.s2s.action=BulkUpload");
				
				////// send info header for the bulk upload
				ObjectOutputStream oos = new ObjectOutputStream(ostream);
				// Header order: the parameter map, then the list of paths to check; the peer
				// answers with the paths it refuses.
				oos.writeObject(params);
				oos.writeObject(fileCheckList);
				oos.flush();
				
				ObjectInputStream ois = new ObjectInputStream(istream);
				// Only java.lang and java.util classes are accepted while reading the refused
				// list; any other class is rejected by the stream.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*"));
				List deniedFileList = (List) ois.readObject();
				
				// collect local/remote path pairs to upload
				List realtimeIgnoreList = new ArrayList();
				for (Iterator i = bulkUploadList.iterator(); i.hasNext();) {
					ReplicationFile replFile = (ReplicationFile) i.next();
					
					String remote_path = this.remoteDir + '/'
							+ replFile.rel_path;
					
					// Refused paths are skipped with a warning and stay out of filePairList, so
					// they are neither sent nor retried.
					if (deniedFileList.contains(remote_path)) {
						log.warn("No access to " + remote_path + ", skipped");
						this._job.get_summary().setWarning(true);
						continue;
					}
					
					String[] filePaths = new String[] {replFile.full_path, remote_path};
					filePairList.add(filePaths);
					realtimeIgnoreList.add(remote_path);
				}
				
				if (this.realtimeSupported) {
					// bulk-ignore
					this.remotePublisher.addFileToIgnore(realtimeIgnoreList);
				}
				
				// Streaming mode is on for the whole batch and is switched off again after the
				// exchange.
				this.tcpConnection.setStreamingMode(true);
				
				this.log.debug("Starting batch");
				
				long total = 0;
				
				try {
					// This object is passed both as the buffer source and as the callback, so
					// per-file statistics and move deletions arrive through fileUploaded.
					total = FileUtils.sendFiles(this,
							this,
							this.log,
							filePairList,
							ostream,
							this.channelMs,
							this._compress,
							secret,
							this.aclTransferSupported,
							this.linkTransferSupported,
							this.remoteForkSupported,
							shouldLock
							);
				} catch (Exception se) {
					this.log.debug("Failed to send a files due to connection failure");
					
					if (this.realtimeSupported) {
						// bulk remove-ignore
						this.remotePublisher.removeFileToIgnore(realtimeIgnoreList);
						realtimeIgnoreList.clear();
					}
					
					this.log.debug("Reconnecting...");
					
					this.tcpConnection.reconnect();
					
					// After a failed send, the batch is rebuilt from the entries whose local path,
					// compared without case, is still in filePairList; the lists are cleared and
					// another attempt is made with those files only.
					List tmpBulkUploadList = new ArrayList();
					
					// restore the bulkUploadList only with files that did not
					// succesfully get sent
					for ( int index = 0 ; index < filePairList.size() ; index++) {
						String[] filePaths = (String[]) filePairList.get(index);
						
						for ( int j = 0 ; j < bulkUploadList.size() ; j++) {
							ReplicationFile replicationFile = (ReplicationFile) bulkUploadList
									.get(j);
							
							if (replicationFile.full_path.equalsIgnoreCase(filePaths[0])) {
								tmpBulkUploadList.add(replicationFile);
							}
						}
					}
					
					bulkUploadList = tmpBulkUploadList;
					
					fileCheckList.clear();
					filePairList.clear();
					
					retriesCounter++;
					continue;
				}
				// After the files, one final line from the peer decides success: anything other
				// than OK makes the batch fail.
				line = Utils.getNextLine(istream, 100);
				
				retStatus = globals.getOk().equals(line);
				
				if (this.realtimeSupported) {
					// bulk remove-ignore
					this.remotePublisher.removeFileToIgnore(realtimeIgnoreList);
					realtimeIgnoreList.clear();
				}
				
				this.log.debug("Bulk upload done: " + total);
			} catch (Exception e) {
				retStatus = false;
				this.log.warn("File transfer failed");
				this.log.debug(e.getMessage(), e);
			}
			
			// Streaming mode is switched off and all three batch lists are emptied, whatever the
			// outcome.
			this.tcpConnection.setStreamingMode(false);
			
			fileCheckList.clear();
			filePairList.clear();
			bulkUploadList.clear();
			
			return retStatus;
		}
		
		return retStatus;
	}
	
	/**
	 * Download method
	 * 
	 * @param remote_file
	 *            remote file
	 * @return true if ok or false otherwise
	 */
	protected boolean download(ReplicationFile remote_file) throws Exception {
		// Counted and eligible for bulk; see the three-argument form.
		return download(remote_file, false, true);
	}
	
	/**
	 * Download method
	 * 
	 * @param remote_file
	 *            remote file
	 * @return true if ok or false otherwise
	 */
	protected boolean download(ReplicationFile remote_file, boolean direct, 
			boolean countStats) throws Exception {
		this.refreshCounter--;
		
		// As in upload, a non-direct call with bulk support only queues the file.
		if (!direct && bulkTransferSupported) {
			return bulkDownload(remote_file, false);
		}
		
		String local_file_path = this.localDir + '/' + remote_file.rel_path;
		String remote_file_path = this.remoteDir + '/' + remote_file.rel_path;
		
		FRPGlobals globals = FRPGlobals.getInstance();
		boolean shouldLock = globals.isLockTargetFile();
		
		// Large files must be writable locally before asking the peer; an unwritable file counts
		// as skipped and returns false.
		boolean chekFileWritability = remote_file.sz > globals.getCheckWritabilityThreshold();
		
		if (chekFileWritability)
		{
			if (!FileUtils.isWritable(this.log, local_file_path))
			{
				_job.get_summary().skip();
				log.warn("Skipping download of non-writable file: " + local_file_path);
				return false;
			}
		}
		
		// Realtime ignores are skipped when the name contains the delta prefix, because
		// dsync_download registers the real file itself.
		boolean sendRealtimeIgnore = realtimeSupported
				&& remote_file.name.indexOf(FileUtils.DSYNC_PREFIX) == -1;
		
		// every failed attempt counts as a retry
		int retriesCounter = 0;
		while (retriesCounter < this.retries) {
			try {
				DataOutputStream ostream = this.tcpConnection.getOut_stream();
				DataInputStream istream = this.tcpConnection.getIn_stream();
				Key secret = this.tcpConnection.getEncryption_key();
				
				String line;
				
				// send client request
				Utils.writeLine(ostream, "net.almevan.s2s.action=Download");
				
				// wait for server read
				line = Utils.getNextLine(istream, 100);
				
				if (!globals.getFrpWelcomeMesg().equalsIgnoreCase(line)) {
					Utils.dissolve(istream);
					
					return false;
				}
				
				String sremote_path = remote_file_path;
				String slocal_path = local_file_path;
				
				// Download header, in order: remote path, local path, channelMs, ENCRYPT or PLAIN,
				// COMPRESS or PLAIN, the ACL, link and local fork flags, and RESERVED; after the
				// peer's OK the client answers OK before any data flows.
				Utils.writeLine(ostream, sremote_path);
				Utils.writeLine(ostream, slocal_path);
				Utils.writeLine(ostream, String.valueOf(this.channelMs));
				Utils.writeLine(ostream, this._encrypt ? "ENCRYPT" : "PLAIN");
				Utils.writeLine(ostream, this._compress ? "COMPRESS" : "PLAIN");
				Utils.writeLine(ostream, String.valueOf(this.aclTransferSupported));
				Utils.writeLine(ostream, String.valueOf(this.linkTransferSupported));
				Utils.writeLine(ostream, String.valueOf(this.localForkSupported));
				Utils.writeLine(ostream, "RESERVED");
				
				line = Utils.getNextLine(istream, 100);
				
				// wait for OK message
				if (!globals.getOk().equals(line)) {
					// A refused request counts as a skip and is not retried.
					this._job.get_summary().skip();
					
					return false;
				}
				
				Utils.writeLine(ostream, globals.getOk());
				
				FileRecvHelper helper = new FileRecvHelper(this);
				
				List directoriesToIgnore = null;
				
				// Walks up the local folders that do not exist yet, on this disk, registering each
				// as ignored and counting it as a downloaded folder.
				if (sendRealtimeIgnore) {
					// Add all directories to be created by sending file to the ignore list
					boolean exists = true;
					String parentPath = new File(local_file_path).getParent();
					
					do {
						exists = new File(parentPath).exists();
						if (!exists) {
							if (directoriesToIgnore == null) {
								directoriesToIgnore = new ArrayList();
							}
							directoriesToIgnore.add(parentPath);
							_job.get_summary().downloadFolder();
							parentPath = new File(parentPath).getParent();
						}
					} while (!exists);
					
					if (directoriesToIgnore != null) {
						this.localPublisher.addFileToIgnore(directoriesToIgnore);
					}
					this.localPublisher.addFileToIgnore(local_file_path);
				}
				
				// recvFile writes the data to the local path; links that recvFile defers are
				// created right after it.
				long total = FileUtils.recvFile(this, this.log, istream, secret,
						this.remoteForkSupported, shouldLock, helper);
				FileUtils.createDifferedLink(this.log, helper);
				
				if (sendRealtimeIgnore) {
					if (directoriesToIgnore != null) {
						this.localPublisher.removeFileToIgnore(directoriesToIgnore);
					}
					this.localPublisher.removeFileToIgnore(local_file_path);
				}
				
				// The socket-error marker becomes a SocketException, which takes the reconnect
				// branch below.
				if (total == FileUtils.SOCKET_ERROR_INT) {
					throw new SocketException("Socket error");
				}
				
				if (total < 0) {
					this._job.get_summary().skip();
				}
				
				// The peer is told OK for a received file and the error line for a skipped one.
				Utils.writeLine(ostream, total >= 0 ? globals.getOk() : globals.getError());
				
				this._job.get_summary().downloadBytes(
						total > 0 ? total : 0);
				
				// A skipped file is retried; each attempt repeats the whole exchange and counts
				// another skip.
				if (total < 0) { // skipped
					retriesCounter++;
					continue;
				}

				if (countStats) {
					this.log.debug("Downloaded file " + remote_file.rel_path);
					
					if (helper.isDir() && total >= 0) {
						this._job.get_summary().downloadFolder();
					} else if (total >= 0) {
						this._job.get_summary().downloadFile();
					}
					
					this.countTransfers(total);
				}
				
				// do we delete remote files after download?
				if (this.syncType.charAt(0) == 'M' && !helper.isDir()
						&& remote_file.rel_path
								.indexOf(FileUtils.DSYNC_PREFIX) == -1) {
					// Move jobs delete the remote source by path once it has been received; a
					// failed delete is only logged and the download still counts as done.
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.addDirToIgnore(remote_file.full_path);
						} catch (Exception ignore) {}
					}
					this.rpcParams.clear();
					this.rpcParams.put("REPLICATION_FILE_PATH", remote_file.full_path);
					this.rpcResult = this.rpc.callFunction("DeleteFile", this.rpcParams);
					boolean deleted = ((Boolean)this.rpcResult.get("STATUS")).booleanValue();
					if (this.realtimeSupported) {
						try {
							this.remotePublisher.removeDirToIgnore(remote_file.full_path);
						} catch (Exception ignore) {}
					}
					
					if (deleted) {
						if (remote_file.is_dir) {
							this._job.get_summary().remoteDirDelete();
						} else {
							this._job.get_summary().remoteFileDelete();
						}
						
						this.log.debug("Deleted remote file (due to move command): "
										+ remote_file.full_path);
					} else {
						this.log.error("Failed to delete remote file (file probably in use): "
										+ remote_file.full_path);
					}
				}
				
				// The two-way timestamp refresh follows the same rule as in upload.
				if (this.syncType.charAt(0) == '2'
						&& remote_file.name
								.indexOf(FileUtils.DSYNC_PREFIX.toUpperCase()) == -1) {
					refreshFileModificationDate(remote_file.name, helper.getTransmitedFileModificationDate());
				}
				
				return true;
			} catch (SocketException se) {
				this.log.debug("", se);
				this._job.get_summary().setWarning(true);
					
				this.log.debug("Failed to download a file due to connection failure");
				this.log.debug("Reconnecting...");
				
				// A connection failure waits 15 seconds and reconnects both connections before the
				// next attempt.
				Utils.pause(15000);
				this.tcpConnection.reconnect();

				this.controlTcpConnection.reconnect();
				
				retriesCounter++;
			} catch (Exception e) {
				// Other errors use up an attempt without reconnecting.
				this.log.debug("", e);
				retriesCounter++;
			}
		}
		
		return false;
	}
	
	private boolean bulkDownload(ReplicationFile remote_file, boolean force) {
		boolean retStatus = true;
		
		FRPGlobals globals = FRPGlobals.getInstance();
		boolean shouldLock = FRPGlobals.getInstance().isLockSourceFile();
		
		if (remote_file != null) {
			String local_file_path = this.localDir + '/' + remote_file.rel_path;
			
			// An unwritable local target is dropped with a warning, and true is returned without
			// queueing or counting a skip.
			if (!FileUtils.isWritable(this.log, local_file_path)) {
				this.log.warn("No access to " + local_file_path + ", skipped");
				return true;
			}
			
			String remote_file_path = this.remoteDir + '/' + remote_file.rel_path;
			bulkDownloadList.add(new String[] {remote_file_path, local_file_path});
		}
		
		int retriesCounter = 0;
		int sz = bulkDownloadList.size();
		// As in bulkUpload, the batch is sent only when forced or once it exceeds the threshold.
		if (!(force || sz > globals.getBulkTxThreshold())) {
			return true;
		}
		
		// Unlike bulkUpload, the download header also carries the ACL and link transfer flags.
		Map params = new HashMap();
		params.put("THROTTLE", new Integer(this.channelMs));
		params.put("ENCRYPT", this._encrypt ? Boolean.TRUE : Boolean.FALSE);
		params.put("COMPRESS", this._compress ? Boolean.TRUE : Boolean.FALSE);
		params.put("ACL_TRANSFER", Boolean.valueOf(this.aclTransferSupported));
		params.put("LINK_TRANSFER", Boolean.valueOf(this.linkTransferSupported));
		params.put(RESOURCE_FORK_TRANSFER, new Boolean(this.localForkSupported));
		
		List realtimeIgnoreList = null;
		
		// The ignore list is built once from the local paths of the whole batch before any
		// attempt.
		if (this.realtimeSupported) {
			realtimeIgnoreList = new ArrayList();
			
			for (Iterator i = bulkDownloadList.iterator(); i.hasNext();) {
				String[] paths = (String[])i.next();
				realtimeIgnoreList.add(paths[1]);
			}
		}
		
		while (retStatus && retriesCounter < this.retries) {
			try {
				Key secret = null;
				if (this._encrypt) {
					secret = this.tcpConnection.getEncryption_key();
				}
				
				DataOutputStream ostream = this.tcpConnection.getOut_stream();
				DataInputStream istream = this.tcpConnection.getIn_stream();
				
				// send client request
				Utils.writeLine(ostream, "net.almevan.s2s.action=BulkDownload");
				
				////// send info header for the bulk download
				ObjectOutputStream oos = new ObjectOutputStream(ostream);
				oos.writeObject(params);
				// The whole list of {remote, local} pairs is the request, and the peer streams the
				// files back.
				oos.writeObject(bulkDownloadList);
				oos.flush();
				
				if (this.realtimeSupported) {
					// bulk-ignore
					this.localPublisher.addFileToIgnore(realtimeIgnoreList);
				}
				
				int total = 0;
				
				try {
					// This object is the callback, so each received file goes through
					// fileDownloaded, which removes its entry from bulkDownloadList.
					total = FileUtils.recvFiles(this, this,
							this.log, 
							istream,
							secret,
							this.remoteForkSupported,
							shouldLock
					);
				} catch (ReplicationIOException se) {
					// Entries already reported through fileDownloaded have left bulkDownloadList,
					// so after the 15-second pause and reconnect the retry asks only for the rest.
					this.log.debug("Failed to receive a files due to connection failure");
					
					if (this.realtimeSupported) {
						this.localPublisher.removeFileToIgnore(realtimeIgnoreList);
					}
					
					this._job.get_summary().setWarning(true);
					this.log.debug("Reconnecting...");
					
					Utils.pause(15000);
					
					this.tcpConnection.reconnect();
					
					retriesCounter++;
					continue;
				}
				
				// The OK acknowledgement is sent after the batch, then the ignores are dropped.
				Utils.writeLine(ostream, globals.getOk());
				
				if (this.realtimeSupported) {
					// bulk remove-ignore
					this.localPublisher.removeFileToIgnore(realtimeIgnoreList);
				}
				
				if (total > 0) {
					// Bulk bytes go straight into byte_count, without counting files toward the
					// status message.
					this.byte_count += total;
				}
				
				// A negative total fails the batch; either way the list is cleared and the loop
				// ends.
				retStatus = total >= 0;
				
				bulkDownloadList.clear();
				
				break;
			} catch (Exception e) {
				// Any other error ends the loop with false and leaves the list in place for the
				// next flush.
				retStatus = false;
				this.log.warn("File transfer failed");
			}
		}
		
		return retStatus;
	}
	
	/**
	 * Update snapshot files
	 * 
	 * @param start_dir
	 *            starting dir
	 * @param local_file_map
	 *            local snapshot
	 * @param remote_file_map
	 *            remote snapshot
	 */
	protected void saveMaps(String start_dir, Map local_file_map, Map remote_file_map) {
		// Only two-way jobs keep maps, since only they use previous listings to decide deletions.
		int sync_type = this.syncType.charAt(0);
		
		if (sync_type != '2') {
			//// do nothing - we don't need maps in other types
			return;
		}
		
		// Named exactly as in removePrevMap and fetchMaps, so the three always address the same
		// file.
		String fmap = start_dir + ".list";
		
		if (!this.checkFileCase) {
			fmap = fmap.toLowerCase();
		}
		
		fmap = PasswordService.getInstance(log).encrypt(fmap);
		fmap = fmap.replace('/', '_');
		fmap = fmap.replace('+', '_');
		fmap = fmap.replace('=', '_');
		File map_file = new File(this.parentDataDir, fmap);
		
		ZipOutputStream zos = null;
		ObjectOutputStream oos = null;
		
		try {
			// One zip entry named like the file, holding the remote map and then the local map;
			// fetchMaps reads them back in that order.
			zos = new ZipOutputStream(new FileOutputStream(map_file));
			ZipEntry ze = new ZipEntry(fmap);
			zos.putNextEntry(ze);
			
			oos = new ObjectOutputStream(zos);
			
			oos.writeObject(remote_file_map);
			oos.writeObject(local_file_map);
			
			oos.flush();
			
			zos.closeEntry();
			zos.flush();
			
			oos.close();
			zos.close();
		} catch (IOException e) {
			this.log.debug("", e);
			
			// if for some reason there is exception while writing map
			// delete this map since map could be corrupted !
			Utils.closeOutStream(oos);
			// A failed write closes both streams and deletes the partly written file, so a later
			// fetchMaps gets empty maps instead.
			Utils.closeOutStream(zos);
			
			map_file.delete();
		}
		
		this.log.debug("Saved snapshot of current directory lists for " + start_dir);
	}
	
	protected Map[] fetchMaps(String start_dir) {
		int sync_type = this.syncType.charAt(0);
		
		// Non-two-way jobs always get two empty maps.
		if (sync_type != '2') {
			return new Map[] {new HashMap(), new HashMap()};
		}
		
		String fmap = start_dir + ".list";
		
		if (!this.checkFileCase) {
			fmap = fmap.toLowerCase();
		}
		
		fmap = PasswordService.getInstance(log).encrypt(fmap);
		fmap = fmap.replace('/', '_');
		fmap = fmap.replace('+', '_');
		fmap = fmap.replace('=', '_');
		File map_file = new File(this.parentDataDir, fmap);
		ObjectInputStream ois = null;
		ZipInputStream zis = null;
		
		try {
			// A missing file, or any read error, also yields two empty maps, which makes
			// replicate(start_dir, ...) skip two-way deletions for that folder.
			if (map_file.exists()) {
				zis = new ZipInputStream(new FileInputStream(map_file));
				ZipEntry ze = zis.getNextEntry();
				ois = new ObjectInputStream(zis);
				
				Map rmap = (HashMap) ois.readObject();
				Map lmap = (HashMap) ois.readObject();
				
				zis.closeEntry();
				ois.close();
				
				return new Map[] {rmap, lmap};
			}
		} catch (Exception e) {
			this.log.debug("", e);
		} finally {
			if (ois != null) {
				Utils.closeInStream(ois);
			}
			if (zis != null) {
				Utils.closeInStream(zis);
			}
		}
		
		return new Map[] {new HashMap(), new HashMap()};
	}
	
	void countTransfers(long sz) {
		// Example: with the 25,000,000-byte limit, three files of 10,000,000 bytes bring
		// byte_count to 30,000,000, so a status message is sent and byte_count resets to 0, while
		// sentCount keeps counting toward 500.
		this.fileCount++;
		this.sentCount++;
		
		this.byte_count += sz;
		this.full_byte_count += sz;
		
		if (this.byte_count >= this.SEND_BYTES_FREQUENCY
				|| this.sentCount >= this.SEND_FREQUENCY) {
			if (this.sentCount >= this.SEND_FREQUENCY) {
				this.sentCount = 0;
			}
			
			if (this.byte_count >= this.SEND_BYTES_FREQUENCY) {
				this.byte_count = 0;
			}
			
			// Reports total kilobytes, combined local and remote deletions, combined downloaded
			// and uploaded folders, and the file count.
			this.liveStatusSender.addEntry(jobID, "Replicating", 
					(this.full_byte_count / 1000),
					this._job.get_summary().getLocalDeletedFiles()
							+ this._job.get_summary().getRemoteDeletedFiles(),
					this._job.get_summary().getDownloadedFolders()
							+ this._job.get_summary().getUploadedFolders(),
					this.fileCount);
		}
	}
	
	public byte[] getBuffer(int sz) {
		// Allocates only when the buffer is missing or too small, so the returned array may be
		// longer than sz; callers must use sz rather than its length.
		if (this.txBuffer == null || this.txBuffer.length < sz) {
			this.txBuffer = new byte[sz];
		}
		
		return this.txBuffer;
	}
	
	public FRPJob getJob() {
		return this._job;
	}
	
	/**
	 * @return the tcpConnection
	 */
	public TCPConnection getTcpConnection() {
		return tcpConnection;
	}
	
	/**
	 * @param tcpConnection
	 *            the tcpConnection to set
	 */
	public void setTcpConnection(TCPConnection tcpConnection) {
		this.tcpConnection = tcpConnection;
	}
	
	public void setRealtimeResources(FileSystemEventSubscriber localSub, 
			FileSystemEventSubscriberProxy remoteSub,
			FileSystemEventPublisher localPub, 
			FileSystemEventPublisherProxy remotePub) {
		this.localSubscriber = localSub;
		this.remoteSubscriber = remoteSub;
		this.localPublisher = localPub;
		this.remotePublisher = remotePub;
		
		// Every realtime ignore branch in this class depends on this flag, so the publishers must
		// be set through this method.
		this.realtimeSupported = true;
	}
	
	public static boolean isSuccess(int replStatus) {
		// RT_NOTHING_TO_REPLICATE counts as success, so an idle realtime cycle does not trigger
		// the retry passes.
		return (replStatus == OK || replStatus == RT_NOTHING_TO_REPLICATE || replStatus == SKIPPED);
	}
	
	public void setSchedule(DailySchedule schedule) {
		this.schedule = schedule;
	}
	
	public boolean rtLocalDelete(ReplicationFile local_file) {
		// The local publisher ignores the path while it is deleted; the two-argument remove is
		// used here.
		this.localPublisher.addFileToIgnore(local_file.full_path);
		
		boolean deleted = FileUtils.delete(local_file);
		
		this.localPublisher.removeFileToIgnore(local_file.full_path, false);
		
		return deleted;
	}
	
	public boolean rtRemoteDelete(RPCDriver rpc, ReplicationFile remote_file) throws Exception {
		// A local map keeps the shared rpcParams untouched; folders are deleted by path and files
		// by their ReplicationFile, each wrapped in the matching publisher ignore.
		HashMap rpcParams = new HashMap();
		rpcParams.clear();
		
		if (remote_file.is_dir) {
			try {
				this.remotePublisher.addDirToIgnore(remote_file.full_path);
			} catch (Exception ignore) {}
			
			rpcParams.put("REPLICATION_FILE_PATH", remote_file.full_path);
			rpcResult = rpc.callFunction("DeleteFile", rpcParams);
			
			try {
				this.remotePublisher.removeDirToIgnore(remote_file.full_path, true);
			} catch (Exception ignore) {}
		} else {
			try {
				this.remotePublisher.addFileToIgnore(remote_file.full_path);
			} catch (Exception ignore) {}
			
			rpcParams.put("REPLICATION_FILE", remote_file);
			rpcResult = rpc.callFunction("DeleteFile", rpcParams);
			
			try {
				this.remotePublisher.removeFileToIgnore(remote_file.full_path, true);
			} catch (Exception ignore) {}
		}
		
		// STATUS must be present; its absence throws to the caller.
		boolean deleted = ((Boolean)rpcResult.get("STATUS")).booleanValue();
		
		return deleted;
	}
	
	public boolean rtRemoteRename(RPCDriver rpc, RTReplicationFile file) throws Exception {
		// Both names are built with this machine's File rules under remoteDir, and only the old
		// name is registered as ignored on the remote publisher.
		String remoteOldName = new File(this.remoteDir, file.oldFilename).getAbsolutePath();
		String remoteNewName = new File(this.remoteDir, file.rel_path).getAbsolutePath();
		
		this.remotePublisher.addFileToIgnore(remoteOldName);
		
		HashMap rpcParams = new HashMap();
		rpcParams.clear();
		rpcParams.put("OLD_NAME", remoteOldName);
		rpcParams.put("NEW_NAME", remoteNewName);
		
		rpcResult = rpc.callFunction("RenameFile", rpcParams);
		
		this.remotePublisher.removeFileToIgnore(remoteOldName);
		
		boolean renamed = ((Boolean)rpcResult.get("RENAMED")).booleanValue();
		
		return renamed;
	}
	
	public boolean rtLocalRename(File oldFile, File newFile) {
		// The old path is ignored locally while renaming; the File.renameTo result is returned as
		// is.
		this.localPublisher.addFileToIgnore(oldFile.getAbsolutePath());
		boolean renamed = oldFile.renameTo(newFile);
		this.localPublisher.removeFileToIgnore(oldFile.getAbsolutePath());
		
		return renamed;
	}
	
	public void rtLocalSetAcl(RPCDriver rpc, String remote_path, String local_path) throws Exception {
		// Does nothing unless ACL transfer was agreed in replicate().
		if (!this.aclTransferSupported) {
			return;
		}
		
		boolean isDir = (new File(local_path)).isDirectory();
		HashMap rpcParams = new HashMap();
		
		rpcParams.clear();
		rpcParams.put("PATH", remote_path);
		// The ACL is read from the peer; a null or blank answer leaves the local file unchanged.
		this.rpcResult = rpc.callFunction("GetAcl", rpcParams);
		
		String acl = (String) this.rpcResult.get("ACL");
		
		if (acl == null || (acl != null && acl.trim().length() <= 0)) {
			return;
		}
		
		// Folders and files are registered with different ignore calls, and the same kind is
		// removed after the ACL is set.
		if (isDir) {
			this.localPublisher.addDirToIgnore(local_path);
		} else {
			this.localPublisher.addFileToIgnore(local_path);
		}
		
		FileUtils.setAcl(local_path, acl);
		
		if (isDir) {
			this.localPublisher.removeDirToIgnore(local_path);
		} else {
			this.localPublisher.removeFileToIgnore(local_path);
		}
	}
	
	public void rtRemoteSetAcl(RPCDriver rpc, String remote_path, String local_path) throws Exception {
		if (!this.aclTransferSupported) {
			return;
		}
		
		boolean isDir = (new File(local_path)).isDirectory();
		try {
			// Reads the local ACL and pushes it to the peer with SetAcl; a blank ACL sends
			// nothing, and an AclException is only logged.
			String acl = this.aclManager.getAclData(local_path);
			
			if (acl == null || (acl != null && acl.trim().length() <= 0)) {
				return;
			}
			
			if (isDir) {
				try {
					this.remotePublisher.addDirToIgnore(remote_path);
				} catch (Exception ignore) {}
			} else {
				try {
					this.remotePublisher.addFileToIgnore(remote_path);
				} catch (Exception ignore) {}
			}
			
			HashMap rpcParams = new HashMap();
			rpcParams.clear();
			rpcParams.put("PATH", remote_path);
			rpcParams.put("ACL", acl);
			rpcResult = rpc.callFunction("SetAcl", rpcParams);
			
			if (isDir) {
				try {
					this.remotePublisher.removeDirToIgnore(remote_path);
				} catch (Exception ignore) {}
			} else {
				try {
					this.remotePublisher.removeFileToIgnore(remote_path);
				} catch (Exception ignore) {}
			}
		} catch (AclException ae) {
			this.log.error("Failed to retrive ACL data for " + local_path);
		}
	}
	
	/* ReplicationCallback interface methods */
	
	public boolean shouldStop() {
		// Lets transfer loops in other classes poll the job's stop request.
		return this._job.is_stop_requested();
	}
	
	public void fileSkiped() throws Exception {
		this._job.get_summary().skip();
	}
	
	public void fileUploaded(String localPath, long byteCount, boolean isDir, 
			long modificationDate) throws Exception {
		// Per-file report from the bulk sender, doing the same bookkeeping as a single-file
		// upload: bytes, folder or file count, status counters, move deletion and the two-way
		// timestamp.
		this._job.get_summary().uploadBytes(byteCount);
		
		if (isDir) {
			this._job.get_summary().uploadFolder();
		} else {
			this._job.get_summary().uploadFile();
		}
		
		this.countTransfers(byteCount);
		
		if (this.syncType.charAt(0) == 'M' && !isDir) {
			if (this.realtimeSupported) {
				this.localPublisher.addFileToIgnore(localPath);
			}
			
			File localFile = new File(localPath);
			localFile.delete();
			
			if (this.realtimeSupported) {
				this.localPublisher.removeFileToIgnore(localPath);
			}
			
			if (localFile.isDirectory()) {
				this._job.get_summary().localDirDelete();
			} else {
				this._job.get_summary().localFileDelete();
			}
			
			this.log.debug("Deleted local file (due to move command): "
					+ localPath);
		}
		
		if (this.syncType.charAt(0) == '2') {
			// Only the last name element is tested against the upper-cased delta prefix.
			String filename = (new File(localPath)).getName();
			if (filename.indexOf(FileUtils.DSYNC_PREFIX.toUpperCase()) == -1) {
				refreshFileModificationDate(filename, modificationDate);
			}
		}
	}
	
	public void fileDownloaded(String localPath, long byteCount, boolean isDir, 
			long modificationDate) throws Exception {
		this._job.get_summary().downloadBytes(byteCount);
		
		if (isDir) {
			this._job.get_summary().downloadFolder();
		} else {
			this._job.get_summary().downloadFile();
		}
		
		this.countTransfers(byteCount);
		
		String remotePath = null;
		
		// The matching {remote, local} pair is found by comparing local paths without case; the
		// copy is searched and the same index removed from the live list, so a retry in
		// bulkDownload asks only for what is still missing.
		List tmpDownloadList = new ArrayList(bulkDownloadList);
		for ( int i = 0 ; i < tmpDownloadList.size() ; i++) {
			String[] filePair = (String[]) tmpDownloadList.get(i);
			
			if (filePair[1].equalsIgnoreCase(localPath)) {
				remotePath = filePair[0];
				bulkDownloadList.remove(i);
				break;
			}
		}
		
		// When no pair matched, remotePath stays null and is still passed to the ignore and
		// DeleteFile calls.
		if (this.syncType.charAt(0) == 'M' && !isDir) {
			if (this.realtimeSupported) {
				try {
					this.remotePublisher.addDirToIgnore(remotePath);
				} catch (Exception ignore) {}
			}
			
			this.rpcParams.clear();
			this.rpcParams.put("REPLICATION_FILE_PATH", remotePath);
			this.rpcResult = this.rpc.callFunction("DeleteFile", this.rpcParams);
			
			if (this.realtimeSupported) {
				try {
					this.remotePublisher.removeDirToIgnore(remotePath);
				} catch (Exception ignore) {}
			}
			
			if (isDir) {
				this._job.get_summary().remoteDirDelete();
			} else {
				this._job.get_summary().remoteFileDelete();
			}
			
			log.debug("Deleted remote file (due to move command): "
					+ remotePath);
		}
		
		if (this.syncType.charAt(0) == '2') {
			String filename = (new File(localPath)).getName();
			if (filename.indexOf(FileUtils.DSYNC_PREFIX.toUpperCase()) == -1) {
				refreshFileModificationDate(filename, modificationDate);
			}
		}
	}
	
	private void refreshFileModificationDate(String filename,
			long modificationDate) {
		// Stamps the transmitted time on the entries of the pass in progress, so the saved two-way
		// maps hold that time.
		if (current_remote_file != null) {
			current_remote_file.modified = modificationDate;
		}
		if (current_local_file != null) {
			current_local_file.modified = modificationDate;
		}
	}
	
	/********************************************************
	 * This functions are used in realtime replication for
	 * aborting file transfers that were deleted by the user
	 */
	private String currentFileTransfered = null;
	private boolean abortFileTransfer = false;
	
	public void setCurrentFileTransfered(String filename) {
		// Backslashes are normalized so the path compares with the slash-joined paths built in
		// setLastRealtimeEvent; a new file also clears any earlier abort flag.
		currentFileTransfered = filename.replace('\\', '/');
		abortFileTransfer = false;
	}
	
	public void clearCurrentFileTransfered() {
		currentFileTransfered = null;
	}
	
	public boolean shouldAbortFileTransfer() {
		return abortFileTransfer;
	}
	
	public void setLastRealtimeEvent(DirChangeEvent event) {
		String filename;
		// action 4: the event carries the old filename
		if (event.getAction() == 4) {
			// Rebuilds the event's full path as root plus "/" plus name, in the same form
			// setCurrentFileTransfered stores.
			filename = event.getRootDir() + "/" + event.getOldFilename();
		} else {
			filename = event.getRootDir() + "/" + event.getFilename();
		}
		
		filename = filename.replace('\\', '/');
		// An exact, case-sensitive match with the file in transfer raises the flag that
		// shouldAbortFileTransfer returns.
		if (filename.equals(currentFileTransfered)) {
			abortFileTransfer = true;
		}
	}
	
	public void bytesUploaded(long txCount) {
		// Bytes are always recorded, but pacing applies only when a target upload rate is set.
		this.stat.upTxBytes(txCount);
		if (this.uploadRate > 0) {
			long txTime = System.currentTimeMillis() - this.stat.getStartTimestamp();
			this.stat.upTxTime(txTime);
			
			// every some milliseconds
			if (txTime - uploadLastThrottle > THROTTLE_DURATION) {
				// The formula treats the rate as bits per millisecond. Example: 250,000 bytes at
				// rate 1000 need 2,000,000 / 1000 = 2000 ms; if 1500 ms have passed, the sender
				// pauses 500 ms.
				long requiredTimeMs = (this.stat.getUpTxSize() * 8) / this.uploadRate;
				long delay = requiredTimeMs - txTime;
				
				if (delay > 0) {
					Utils.pause(delay);
					uploadLastThrottle = txTime;
				}
			}
		}
	}
	
	public void bytesDownloaded(long txCount) {
		// Pacing for downloads uses the same formula with the download byte count and rate.
		this.stat.dnTxBytes(txCount);
		if (this.downloadRate > 0) {
			long txTime = System.currentTimeMillis() - this.stat.getStartTimestamp();
			this.stat.dnTxTime(txTime);
			
			// every some milliseconds
			if (txTime - downloadLastThrottle > THROTTLE_DURATION) {
					// The check runs only when more than THROTTLE_DURATION ms of transfer time
					// have passed since the last pause; the pause brings the average rate since
					// the stat start back down to the target.
					long requiredTimeMs = (this.stat.getDnTxSize() * 8) / this.downloadRate;
					long delay = requiredTimeMs - txTime;
					
					if (delay > 0) {
						Utils.pause(delay);
						downloadLastThrottle = txTime;
					}
			}
		}
	}
}
