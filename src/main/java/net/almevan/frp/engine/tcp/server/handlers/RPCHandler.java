/*
 * Serves one remote procedure call per session request: action reads a method name and a
 * serialized parameter map, calls the public method whose name is "rpc" followed by that name, and
 * serializes the map that method filled back to the client. Every rpc method takes the same three
 * arguments: the decoded parameters, an empty result map to fill, and the session. Most of them
 * pass values between map keys and FileUtils, Platform, AppInfo, FRPRuntime or the ACL manager.
 * The DSync methods run a KeepAliveTask on the session during long byte-sync work and wait for it
 * to end before returning. The file-system event methods keep subscribers and publishers in the
 * FRPRuntime cache under a returned key that later calls pass back.
 */
package net.almevan.frp.engine.tcp.server.handlers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import net.almevan.ApplicationException;
import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.browser.FileDetails;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.multicast.receiver.ActionHandler;
import net.almevan.frp.config.multicast.receiver.ReceiverThread;
import net.almevan.frp.config.web.ErrorDetails;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRealTimeRuntime;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.acl.AclException;
import net.almevan.frp.engine.acl.AclManager;
import net.almevan.frp.engine.acl.AclManagerFactory;
import net.almevan.frp.engine.exception.EmptySourceException;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.model.JobValidator;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.replication.JobLauncher;
import net.almevan.frp.engine.replication.ReplicationFile;
import net.almevan.frp.engine.replication.bytesync.AbortByteSyncException;
import net.almevan.frp.engine.replication.bytesync.ByteSync;
import net.almevan.frp.engine.replication.bytesync.ByteSyncOptions;
import net.almevan.frp.engine.replication.bytesync.JarsyncByteSyncImpl;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisher;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriber;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.support.LogSender;
import net.almevan.log.Log;
import net.almevan.log.LogPropertiesManager;
import net.almevan.util.Platform;
import net.almevan.util.SnapService;

/**
 *  Dispatches remote procedure calls to the matching rpc* method
 */
public class RPCHandler implements Handler {

  /**
   * Marker line written just before the serialized result map, so the client knows the object
   * stream follows.
   */
  public final static String RESULT_BEGIN = "RPC_RESULT_BEGIN";
  /**
   * Marker line that must come right after the method name; action compares it ignoring case and
   * rejects the call otherwise.
   */
  public final static String PARAMS_BEGIN = "RPC_PARAMS_BEGIN";
  public final static String KEEP_ALIVE = "RPC_KEEP_ALIVE";
  public final static String KEEP_ALIVE_ACK = "RPC_KEEP_ALIVE_ACK";
  // Parameters and results hold only the JDK's, our own and jarsync's checksum classes
  public final static String ACCEPTED_CLASSES = "java.**;net.almevan.**;org.metastatic.rsync.*;!*";

  private Log log = Log.getLogFor(this.getClass());

  /**
   * Limit passed to Utils.getNextLine for both the method-name line and the marker line.
   */
  public final static int MAX_LINE_LENGTH = 100;

  public RPCHandler() {}


  /**
   *  Reads the method name and its parameters from the session, invokes the
   *  matching rpc* method and writes its result back.
   *
   *@param  session                     the client session
   *@param  result_map                  receives the handler status
   *@exception  InterruptedIOException  if reading or writing is interrupted
   */
  public void action (Session session, Map result_map) throws InterruptedIOException {
    InputStream in_stream = session.getIn_stream();
    OutputStream out_stream = session.getOut_stream();
    try {
      // Prefixing "rpc" maps the wire name onto the Java method, so a line "GetOSType" selects
      // rpcGetOSType; getMethod matches names case-sensitively.
      String method = "rpc";
      method += Utils.getNextLine(in_stream, MAX_LINE_LENGTH);
      String line = Utils.getNextLine(in_stream, MAX_LINE_LENGTH);
      // A wrong marker aborts before any object is read; the generic catch logs it, no result is
      // written and STATUS is not set.
      if (! PARAMS_BEGIN.equalsIgnoreCase(line)) throw new Exception("Invalid RPC call");

      // The ObjectInputStream constructor reads the serialization stream header from the socket at
      // once, so the client must start a fresh object stream after the marker line.
      ObjectInputStream obj_in = new ObjectInputStream(in_stream);
      // The JDK pattern filter checks patterns in order: "java.**" and "net.almevan.**" admit
      // those packages and their subpackages, "org.metastatic.rsync.*" admits that one package
      // only, and the final "!*" rejects every other class before it is built.
      obj_in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ACCEPTED_CLASSES));
      Map params = (Map) obj_in.readObject();

      Map method_result = new HashMap(5);
      // The lookup signature is fixed as (Map, Map, Session), so only public methods of exactly
      // that shape can be reached by name.
      Class[] param_class = new Class[3];
      Object[] param_obj = new Object[3];
      param_class[0] = Map.class;
      param_obj[0] = params;
      param_class[1] = Map.class;
      param_obj[1] = method_result;
      param_class[2] = Session.class;
      param_obj[2] = session;
      // An unknown name throws NoSuchMethodException, which the generic catch only logs, so the
      // client gets no RESULT_BEGIN line.
      Method m = this.getClass().getMethod(method, param_class);

      // Exceptions thrown inside the rpc method reach this line wrapped in
      // InvocationTargetException, so even an interrupted I/O inside the method is logged, not
      // rethrown.
      m.invoke(this, param_obj);
      // The result is written only after the rpc method has returned normally, so a failing call
      // sends nothing back.
      Utils.writeLine(out_stream, RESULT_BEGIN);

      // A new ObjectOutputStream writes its own stream header on each call, matching the fresh
      // input stream the client opens after the marker.
      ObjectOutputStream obj_out = new ObjectOutputStream(out_stream);
      obj_out.writeObject(method_result);
      obj_out.flush();
      obj_out = null;
      method_result.clear();
      method_result = null;
      param_class = null;
      param_obj = null;
      params = null;

      // Record the success status
      result_map.put("STATUS",	Handler.SUCCESS);

    } catch (InterruptedIOException iie) {
      // Only interruptions raised directly by the line reads, object read or result write get
      // here; they propagate so the caller can handle the timed-out session.
      throw iie;
    } catch (Exception e) {
      log.debug("", e);
      log.error(e.getMessage());
    }
  }

  public void rpcGetCapabilities (Map params, Map method_result, Session session) {
    FRPGlobals globals = FRPGlobals.getInstance();
    // Fills method_result in place; rpcGetOSType reuses this method to add the same capability
    // entries to its answer.
    globals.populateCapabilities (method_result);
  }

  public void rpcGetFileList (Map params, Map method_result, Session session) throws Exception {
    String root_dir = (String) params.get("GET_PATH_ROOT_DIR");
    String start_dir = (String) params.get("GET_PATH_START_DIR");
    List inclusions = (List) params.get("INCLUSIONS");
    List exclusions = (List) params.get("EXCLUSIONS");
    List custom_filters = (List) params.get("CUSTOM_FILTERS");
    Boolean enable_case = (Boolean) params.get("ENABLE_CASE");
    Boolean enable_link_transfer = (Boolean) params.get("ENABLE_LINK_TRANSFER");

    // Every filter argument is passed through as received and may be null when the client leaves
    // the key out.
    Map file_map = FileUtils.fileList (root_dir, start_dir, inclusions, exclusions, custom_filters, enable_case, enable_link_transfer);
    method_result.put("FILE_MAP", file_map);
  }
  
  
  public void rpcMakeRTFileList (Map params, Map method_result, Session session) {
    String sync_type = (String) params.get("SYNC_TYPE");
    List fs_events = (List) params.get("FS_EVENTS");
    Boolean check_exist = (Boolean) params.get("CHECK_EXIST");
    String root_dir = (String) params.get("GET_PATH_ROOT_DIR");
    String start_dir = (String) params.get("GET_PATH_START_DIR");
    List inclusions = (List) params.get("INCLUSIONS");
    List exclusions = (List) params.get("EXCLUSIONS");
    List custom_filters = (List) params.get("CUSTOM_FILTERS");
    Boolean enable_case = (Boolean) params.get("ENABLE_CASE");
    Boolean enable_link_transfer = (Boolean) params.get("ENABLE_LINK_TRANSFER");

    // Only the first character of SYNC_TYPE is used, e.g. "2way" becomes '2'; a null or empty
    // value throws here and the call returns no result.
    Map file_map = FileUtils.makeFileList (sync_type.charAt(0), fs_events, check_exist, root_dir, start_dir, inclusions, exclusions, custom_filters, enable_case, enable_link_transfer);
    method_result.put("FILE_MAP", file_map);
  }

  public void rpcFileExists (Map params, Map method_result, Session session) {
    String path = (String) params.get("FILE_PATH");
    File f = new File (path);
    // Reports false both for a missing path and for one the process cannot see.
    Boolean result = new Boolean (f.exists());
    method_result.put("EXISTS", result);
  }


  public void rpcBackupFile (Map params, Map method_result, Session session) {
    ReplicationFile file = (ReplicationFile) params.get("REPLICATION_FILE");

    File src_file = new File (file.full_path);
    // The backup goes in the same directory under the name prefixed with
    // FileUtils.BACKUP_FILE_CODE, so a file "a.txt" gets a sibling named that prefix plus "a.txt".
    File ren_file = new File (src_file.getParentFile(), FileUtils.BACKUP_FILE_CODE + src_file.getName());
    // An older backup is removed first because File.renameTo fails on some platforms when the
    // target already exists.
    if (ren_file.exists())
      ren_file.delete();
    boolean result = src_file.renameTo(ren_file);
    // STATUS reports only the rename; a failed delete of the old backup shows up as a failed
    // rename.
    method_result.put("STATUS", result ? Boolean.TRUE : Boolean.FALSE);
  }

  public void rpcDeleteFile (Map params, Map method_result, Session session) {
    ReplicationFile file = (ReplicationFile) params.get("REPLICATION_FILE");
    String path = null;
    int filesDeleteCount = 0;
    boolean status = false;
    // Without a ReplicationFile the call works on a bare path in one of two modes: FILES_ONLY=Y
    // deletes files and counts them, otherwise the directory is removed, optionally keeping
    // non-empty subdirectories.
    if (file == null) {
      path = (String) params.get("REPLICATION_FILE_PATH");
      boolean files_only = "Y".equalsIgnoreCase((String)params.get("FILES_ONLY"));
      if (files_only) {
        filesDeleteCount = FileUtils.delete_files ((new File (path)));
        // delete_files returns -1 on failure, which leaves STATUS false and is also sent back as
        // the count.
        if (filesDeleteCount != -1) status = true;
      }
      else {
        boolean keep_non_empty = "Y".equalsIgnoreCase((String)params.get("KEEP_NON_EMPTY_DIRS"));
        status = FileUtils.delete_dir ((new File (path)), keep_non_empty);
      }
    }
    else {
      status = FileUtils.delete (file);
    }
    // The count stays 0 in every mode except files-only, so callers should read it only for that
    // mode.
    method_result.put("FILES_DELETED_COUNT", new Integer(filesDeleteCount));
    method_result.put("STATUS", new Boolean(status));
  }


  public void rpcRenameFile (Map params, Map method_result, Session session) {
    String oldName = (String) params.get("OLD_NAME");
    String newName = (String) params.get("NEW_NAME");
    File oldFile = new File (oldName);
    File newFile = new File (newName);
    // Reports only whether File.renameTo succeeded; no fallback copy is attempted.
    boolean res = oldFile.renameTo (newFile);
    method_result.put("RENAMED", res ? Boolean.TRUE : Boolean.FALSE);
  }


  public void rpcGetAcl (Map params, Map method_result, Session session) {
    String path = (String) params.get("PATH");
    AclManager aclManager = AclManagerFactory.getAclManager();
    String acl = null;
    try {
      acl = aclManager.getAclData (path);
    }
    catch (AclException ae) {
      log.debug("", ae);
      log.error ("Failed to retrive ACL data for " + path);
    }
    method_result.put("ACL", acl);
  }


  public void rpcSetAcl (Map params, Map method_result, Session session) {
    String path = (String) params.get("PATH");
    String acl = (String) params.get("ACL");
    FileUtils.setAcl (path, acl);
  }


  public void rpcMakeDirectory (Map params, Map method_result, Session session) {
    String path = (String) params.get("MKDIR");
    byte[] attributes = (byte[]) params.get("ATTRIBUTES");
    boolean res = FileUtils.createDir (path);
    // CREATED is stored before attributes are handled, so the reply reports directory creation
    // even when no attributes follow.
    method_result.put("CREATED", res ? Boolean.TRUE : Boolean.FALSE);
    if (attributes == null)
      return ;
    int os_type = Platform.get_OSType();
    // Attributes are applied only when Platform.get_OSType returns 71; on any other platform they
    // are ignored.
    if (os_type == 71) {
      SnapService snap_service = Platform.get_snap();
      snap_service.setGuardianFileAttributes (path, attributes);
    }
  }




  public void rpcGetFileAttributes (Map params, Map method_result, Session session) {
    String path = (String) params.get("PATH");
    // Starts as an empty array so the reply always carries a non-null ATTRIBUTES value, even on
    // platforms without the SnapService.
    byte[] attributes = new byte [0];
    int os_type = Platform.get_OSType();
    if (os_type == 71) {
      SnapService snap_service = Platform.get_snap();
      attributes = snap_service.getGuardianFileAttributes (path);
    }
    method_result.put("ATTRIBUTES", attributes);
  }


  /**
   *  RPC to get the OS type
   */
  public void rpcGetOSType (Map params, Map method_result, Session session) {
    method_result.put("OSTYPE", new Integer(Platform.get_OSType()));
    method_result.put("OSFAMILY", Platform.get_OSFamily());
    method_result.put("OS", Platform.get_OS());
    method_result.put("RESOURCE_FORK_TRANSFER", new Boolean(Platform.isOSXResourceForksSupported()));
    // Appends the capability entries, so one call returns both the OS description and the
    // capabilities.
    this.rpcGetCapabilities (params, method_result, session);
  }


  public void rpcResolveShare (Map params, Map method_result, Session session) {
    // Off Snap platforms the reply has no PATH entry, which the caller reads as null.
    if (! Platform.isSnap()) return;
    String share = (String) params.get("SHARE");
    String path = Platform.get_snap().getDirPath (share);
    method_result.put("PATH", path);
  }


  public void rpcIsAclEnabled (Map params, Map methodResult, Session session) {
    AclManager aclManager = AclManagerFactory.getAclManager();
    Boolean retVal;
    // Both the global switch and a successful per-path support test are needed for true; an
    // AclException on the test counts as unsupported.
    if (FRPRuntime.isAclTranferEnabled()) {
      String localPath = (String) params.get("PATH");
      boolean testResult = false;
      try {
        testResult = aclManager.testAclSupport (localPath);
      }
      catch (AclException ae) {
        // Do nothing
      }
      retVal = new Boolean (testResult);
    }
    else {
      retVal = Boolean.FALSE;
    }
    methodResult.put("ENABLED", retVal);
  }


  /**
   *  Send logs to a given recepient email address
   */
  public void rpcSendLogs (Map params, Map method_result, Session session) {
    String emailAddress = (String) params.get("EMAIL_ADDRESS");
    String comments = (String) params.get("COMMENTS");
    String serverName = (String) params.get("SERVER_NAME");
    // The outcome goes back as the message string from LogSender instead of an exception.
    String result = LogSender.sendLogFile (emailAddress, comments, serverName);
    method_result.put("RESULT_MESSAGE", result);
  }


  public void rpcGetShares (Map params, Map method_result, Session session) {
    // Off Snap platforms SHARES is absent, unless the system property test.s2s is "Y", which
    // returns a fixed list of two names.
    if (! Platform.isSnap()) {
      if ("Y".equalsIgnoreCase(System.getProperty("test.s2s")))
        method_result.put("SHARES", new String [] {"TestShare1", "Share2"});
      return;
    }
    String[] shares = Platform.get_snap().getShares();
    method_result.put("SHARES", shares);
  }


  /**
   *  Method used by the client to verify the key with the server
   */
  public void rpcKeyEqual (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    AppInfo appInfo = AppInfo.getInstance();
    String our_key = appInfo.getIssuedKey();
    // EQUAL is false when no key has been issued locally, even if the client sent null.
    method_result.put("EQUAL", our_key != null && our_key.equals(key) ? Boolean.TRUE : Boolean.FALSE);
    // Sent as a string by joining it with an empty string, whatever type getCookie returns.
    method_result.put("COOKIE", "" + FRPRuntime.getCookie());
    method_result.put("ALLOW_REPLICATION", appInfo.allowReplication() ? Boolean.TRUE : Boolean.FALSE);
  }


  /**
   *  Set the license key from a remote computer
   */
  public void rpcSetLicense (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    AppInfo appInfo = AppInfo.getInstance();
    // Non-Snap platforms verify the key against the serial "0".
    String snap_serial = "0";
    if (Platform.isSnap()) snap_serial = Platform.get_snap().get_Serial();
    // verify returns the AppInfo used from here on, so isLicensed reflects the key just sent, not
    // the stored one.
    appInfo = appInfo.verify (key, snap_serial);

    if (appInfo.isLicensed()) {
      try {
        appInfo.storeKey();
        // The instance is reloaded after storing so REASON reports the key and status as saved, in
        // the form key + ":" + status.
        appInfo = AppInfo.getNewInstance();
        method_result.put("LICENSE.VALID", Boolean.TRUE);
        method_result.put("REASON", appInfo.getIssuedKey() + ":" + appInfo.getStatus());
      } catch (Exception e) {
        method_result.put("LICENSE.VALID", Boolean.FALSE);
        method_result.put("REASON", "License key could not be stored");
      }
    }
    else {
      method_result.put("LICENSE.VALID", Boolean.FALSE);
      method_result.put("REASON", "License key is invalid");
    }
  }


  public void rpcRunJobNow (Map params, Map method_result, Session session) {
    // Refused when the current license does not allow replication; REASON explains the refusal.
    if (! AppInfo.getInstance().allowReplication()) {
      method_result.put("RUNNING", Boolean.FALSE);
      method_result.put("REASON", "License key is invalid");
      return;
    }
    String job_id = (String) params.get("JOBID");
    // make sure state file is deleted
    File f = FRPRuntime.getJobStateFile (job_id);
    // The state file is removed before the job is rescheduled, so the run does not pick up a
    // previous run's state.
    f.delete();
    // stop future execution of job, if any
    JobLauncher.stopJob (job_id, false);
    String run_now_key = "RUN_NOW" + job_id;
    // Flags the run in the shared cache under "RUN_NOW" plus the id, so job "J7" sets "RUN_NOWJ7";
    // the config sequence is then reset.
    FRPRuntime.putCache (run_now_key, Boolean.TRUE);
    FRPRuntime.resetConfigSequence();
    method_result.put("RUNNING", Boolean.TRUE);
  }


  public void rpcStopJob (Map params, Map method_result, Session session) {
    String job_id = (String) params.get("JOBID");
    // Passes true where rpcRunJobNow passes false to the same call; ABORTING is reported as true
    // whatever stopJob does.
    JobLauncher.stopJob (job_id, true);
    method_result.put("ABORTING", Boolean.TRUE);
  }


  public void rpcJoinGroup (Map params, Map method_result, Session session) {
    String conf_packet = (String) params.get("CONF_PACKET");
    String source_ip = session.getRemoteIP();
    Map replicationData = new HashMap();
    ReceiverThread.parseData (conf_packet, replicationData);
    // Record the sender and mark the request as a manual join
    replicationData.put ("Sender_IP", source_ip);
    replicationData.put ("Append_Query", "ManualJoin=Y");
    log.debug ("Join: "+ replicationData);
    boolean joined = ActionHandler.handleRequest (replicationData, true);
    method_result.put("JOINED", joined ? Boolean.TRUE : Boolean.FALSE);
  }


  public void rpcValidateJob (Map params, Map method_result, Session session) {
    ErrorDetails retVal = null;
    Configurator configurator = Configurator.getInstance();
    Locale locale = configurator.getLocale();
    // The bundle is looked up for the configured locale but not kept; the messages below are built
    // as literal strings.
    ResourceBundle.getBundle ("Message", locale);

    JobValidator jobValidator = (JobValidator) params.get("JOB.VALIDATOR");
    // Indexes 0 and 1 of the validator's arrays are the two computers; initiator 0 means this side
    // is the source, and remote is always the other index.
    int initiator = jobValidator.get_initiator();
    int remote = initiator == 0 ? 1 : 0;
    boolean isSource = initiator == 0;
    String nodeRole = isSource ? "source server" : "target server";
    ComputerMaster comp [] = jobValidator.get_comp();
    String enc_password[] = jobValidator.get_enc_password();
    String share[] = jobValidator.get_share();
    String path[] = jobValidator.get_path();
    TCPConnection tcp_conn = null;
    RPCDriver rpc = null;
    Map rpc_params = new HashMap();

    // Each later step runs only while retVal is still null, so the first failure or warning is the
    // one reported.
    if (retVal == null) {
      AppInfo appInfo = AppInfo.getInstance();
      if (! appInfo.allowReplication()) {
        String errorMsg = "The server " + comp[initiator].getHostName () + " does not have a valid license";
        retVal = new ErrorDetails (errorMsg, 'E');
      }
    }

    if (retVal == null) {
      // get an rpc connection to the remote
      AddressPort[] address_ports = null;
      // An explicit connection IP and port in the validator take precedence over the configured
      // addresses of the remote computer.
      if (jobValidator.get_connection_ip() != null) {
        address_ports = new AddressPort [1];
        address_ports[0] = new AddressPort (jobValidator.get_connection_ip(), jobValidator.get_connection_port());
      }
      else {
        address_ports = configurator.getConnectionIPPort (comp[remote]);
      }
      try {
        // The remote's encrypted password from the validator's array is used to open the
        // connection.
        tcp_conn = new TCPConnection (address_ports, enc_password[remote], true);
        rpc = new RPCDriver (tcp_conn);
      }
      catch (Exception e) {
        log.error (e.getMessage());
        log.debug("", e);
        String mesg = e.getMessage();
        if (mesg == null) {
          mesg = "";
        }
        retVal = new ErrorDetails (comp[initiator].getHostName () + " could not establish connection with " + comp[remote].getHostName() + "<br>Job can not execute<br>" + mesg, 'E');
      }
    }

    if (retVal == null) {
      // compare the system time with the remote for two-way jobs
      try {
        rpc_params.clear();
        long rpcStart = System.currentTimeMillis();
        // Both times are taken before the call, so the peer's time minus half the round trip
        // estimates its clock at the same moment: start 1000, peer reports 1150, round trip 200
        // gives 1050 and a difference of 50ms.
        long mySystemTime = System.currentTimeMillis();
        Map result = rpc.callFunction ("GetOSType", rpc_params);
        long rpcTime = System.currentTimeMillis() - rpcStart;
        // The peer's GetOSType result must carry system.current_time as a Long; if it is absent
        // the unboxing throws and the catch reports a capabilities failure.
        long peerSystemTime = ((Long) result.get("system.current_time")).longValue();
        peerSystemTime -= (rpcTime/2);
        long systemTimeDiff = mySystemTime - peerSystemTime;
        // The clock check only applies to jobs with sync type '2' when enforcement is enabled
        // globally; the limit is in milliseconds.
        if (jobValidator.get_sync_type() == '2' && FRPGlobals.getInstance().isTwoWayEnforceSysTimeSync() && Math.abs(systemTimeDiff) > FRPGlobals.getInstance().getTwoWayMaxSystemTimeDiff()) {
          log.error("Two-Way job validation failure; System time difference ("+Math.abs(systemTimeDiff) + "ms)" + " exceeds max allowed ("+FRPGlobals.getInstance().getTwoWayMaxSystemTimeDiff() + "ms)");
          retVal = new ErrorDetails ("System time difference ("+Math.abs(systemTimeDiff) + "ms)" + " exceeds max allowed ("+FRPGlobals.getInstance().getTwoWayMaxSystemTimeDiff() + "ms)" + "<br>Job can not be accepted<br>", 'E');
        }
      }
      catch (Exception e) {
        log.error (e.getMessage());
        log.debug("", e);
        String mesg = e.getMessage();
        if (mesg == null) {
          mesg = "";
        }
        retVal = new ErrorDetails ("Failure while trying to get capabilities of " + comp[remote].getHostName () + "<br>Job can not execute<br>" + mesg, 'E');
      }
    }

    if (retVal == null) {
      // validate remote path
      try {
        rpc_params.put("SHARE", share[remote]);
        rpc_params.put("PATH", path[remote]);
        // The remote side gets the opposite role: when this side is the source, the remote is
        // checked for writability, otherwise for its file list.
        rpc_params.put("CHECK_FILE_LIST", new Boolean(! isSource));
        rpc_params.put("CHECK_WRITEABILITY", new Boolean(isSource));

        Map result = rpc.callFunction ("ValidatePath", rpc_params);
        // A null VALIDATION.FAILED from the remote means its path passed, so validation continues
        // with the local path.
        retVal = (ErrorDetails) result.get("VALIDATION.FAILED");
      }
      catch (Exception e) {
        log.error (e.getMessage());
        log.debug("", e);
        String mesg = e.getMessage();
        if (mesg == null) {
          mesg = "";
        }
        retVal = new ErrorDetails ("Failure while trying to validate destination path on " + comp[remote].getHostName () + "<br>Job can not execute<br>" + mesg, 'E');
      }
    }

    if (retVal == null) {
      // validate local path
      try {
        // The local path is checked in this side's own role, with the same argument order
        // rpcValidatePath uses: path, check file list, check writability.
        FileUtils.validateReplicationPath (path[initiator], isSource, ! isSource);
      }
      catch (EmptySourceException e) {
        String excepMsg = e.getMessage();
        String errorMsg = "Warnning for the path specified on " + nodeRole
                + " " + comp[initiator].getHostName () + "<br>" + excepMsg;
        // An empty source is reported as a warning ('W') instead of an error ('E'), so the job is
        // not necessarily rejected.
        retVal = new ErrorDetails (errorMsg, 'W');
      }
      catch (ApplicationException e) {
        String excepMsg = e.getMessage();
        String errorMsg = "The path specified on " + nodeRole
                + " " + comp[initiator].getHostName () + " is not valid";
        if (excepMsg != null)
          errorMsg += "<br>" + excepMsg;
        if (e instanceof EmptySourceException)
          retVal = new ErrorDetails (errorMsg, 'W');
        else
          retVal = new ErrorDetails (errorMsg, 'E');
      }
    }
    // The RPC driver is closed before the TCP connection it was built on; either may be null if
    // connecting failed.
    if (rpc != null) {
      rpc.close();
    }
    if (tcp_conn != null) {
      tcp_conn.close();
    }

    // A null value means every check passed; otherwise it holds the first warning or error found.
    method_result.put("VALIDATION.FAILED", retVal);
  }




  public void rpcValidatePath (Map params, Map method_result, Session session) {
    ErrorDetails retVal = null;
    Configurator configurator = Configurator.getInstance();
    Locale locale = configurator.getLocale();
    ResourceBundle.getBundle("Message", locale);

    String path = (String) params.get("PATH");
    // Both flags must be present; a missing one throws during unboxing and the call returns no
    // result.
    boolean checkFileList = ((Boolean) params.get("CHECK_FILE_LIST")).booleanValue();
    boolean checkWritability = ((Boolean) params.get("CHECK_WRITEABILITY")).booleanValue();

    try {
      FileUtils.validateReplicationPath (path, checkFileList, checkWritability);
    }
    catch (ApplicationException e) {
      String excepMsg = e.getMessage();
      String errorMsg = "The path specified on " + FRPRuntime.getHostname() + " is not valid";
      if (excepMsg != null)
        errorMsg += "<br>" + excepMsg;
      // An EmptySourceException becomes a warning ('W'); any other ApplicationException becomes an
      // error ('E').
      if (e instanceof EmptySourceException)
        retVal = new ErrorDetails (errorMsg, 'W');
      else
        retVal = new ErrorDetails (errorMsg, 'E');
    }
    method_result.put("VALIDATION.FAILED", retVal);
  }





  public void rpcDSyncReconstruct (Map params, Map method_result, Session session) {
    // Runs for the whole reconstruction on this session and is stopped at the end, before the
    // result is sent.
    KeepAliveTask keepAliveTask = new KeepAliveTask (session);
    keepAliveTask.start();

    Boolean success = Boolean.FALSE;
    InputStream is = null;
    File reconFile = null;
    File newFile = null;
    try {
      Long modtime = (Long) params.get("MOD.TIME");
      String file = (String) params.get("FILE");
      String acl = (String) params.get("ACL");
      File f = new File (file);
      // Reads the reconstructor file stored beside the target under FileUtils.DSYNC_PREFIX plus
      // its name, the name rpcDSyncCreateReconstructor returns as DSYNC.FILE.
      reconFile = new File (f.getParentFile(), FileUtils.DSYNC_PREFIX + f.getName());
      is = new FileInputStream (reconFile);
      ByteSync bsync = new JarsyncByteSyncImpl();
      // The rebuilt file is written beside the original under the FileUtils.TEMP_FILE_CODE prefix,
      // which is why newFile is built from that prefix next.
      bsync.reconstructFile (file, is, FileUtils.TEMP_FILE_CODE);
      newFile = new File (f.getParentFile(), FileUtils.TEMP_FILE_CODE + f.getName());
      // The original is deleted before the rename because File.renameTo can fail when the target
      // exists.
      f.delete();
      if (! newFile.renameTo (f)) {
        // The original is already gone, so the temporary copy is the only one left; clearing
        // newFile keeps finally from deleting it.
        newFile = null;
        throw new IOException ("Could not rename reconstructed file to " + file);
      }
      f = new File (file);
      // The timestamp and ACL are applied after the rename so they land on the final file, not the
      // temporary one.
      f.setLastModified (modtime.longValue());
      FileUtils.setAcl (file, acl);
      log.debug ("Diff synced file " + file);
      success = Boolean.TRUE;
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException ioe) {}
      }
      try {
        // The reconstructor file is removed whether or not reconstruction succeeded; the temporary
        // file is removed only if still set and present.
        if (reconFile != null && reconFile.exists()) reconFile.delete();
        if (newFile != null && newFile.exists()) newFile.delete();
      }
      catch (Exception ie) {}
    }
    method_result.put("SUCCESS", success);
    // Waits, polling once a second, until the keep-alive thread has ended, so it is no longer
    // running when action writes the result.
    keepAliveTask.interrupt();
    while (keepAliveTask.isAlive()) {
      Utils.pause (1000L);
    }
  }


  public void rpcDSyncGetChecksumMap (Map params, Map method_result, Session session) {
    KeepAliveTask keepAliveTask = new KeepAliveTask (session);
    keepAliveTask.start();

    try {
      ByteSync bsync = new JarsyncByteSyncImpl();
      String file = (String) params.get("FILE");
      ByteSyncOptions opts = (ByteSyncOptions) params.get("DSYNC.OPTS");
      // The options from the client must be set before computing checksums, and
      // rpcDSyncCreateReconstructor sets the client's options the same way before using the
      // checksums.
      bsync.setOptions (opts);
      Serializable csums = bsync.createChecksumPairs (file);
      // On an abort or any other failure CSUM is left out of the reply, so the caller sees null.
      method_result.put("CSUM", csums);
    }
    catch (AbortByteSyncException abse) {
      // do nothing
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
    }
    keepAliveTask.interrupt();
    while (keepAliveTask.isAlive()) {
      Utils.pause (1000L);
    }
  }


  public void rpcDSyncCreateReconstructor (Map params, Map method_result, Session session) {
    KeepAliveTask keepAliveTask = new KeepAliveTask (session);
    keepAliveTask.start();

    Boolean success = Boolean.FALSE;
    OutputStream os = null;
    try {
      ByteSyncOptions opts = (ByteSyncOptions) params.get("DSYNC.OPTS");
      String file = (String) params.get("FILE");
      Serializable csums = (Serializable) params.get("CSUM");
      boolean getAcl = ((Boolean) params.get("GET_ACL")).booleanValue();

      File f = new File (file);
      // The reconstructor output is written beside the file under FileUtils.DSYNC_PREFIX, the
      // location rpcDSyncReconstruct reads from.
      File reconFile = new File (f.getParentFile(), FileUtils.DSYNC_PREFIX + f.getName());
      os = new FileOutputStream (reconFile);
      ByteSync bsync = new JarsyncByteSyncImpl();
      bsync.setOptions (opts);
      bsync.createFileConstructor (file, csums, os);
      // Closed here so the file is complete before its name is reported; the finally block closes
      // it again on error paths.
      os.close();
      // Only the file name is returned, not the full path.
      method_result.put("DSYNC.FILE", reconFile.getName());
      String acldata = null;
      if (getAcl) {
        AclManager aclManager = AclManagerFactory.getAclManager();
        try {
          acldata = aclManager.getAclData (file);
        }
        catch (AclException ae) {
          log.error ("Failed to retrive ACL data for " + file);
        }
      }

      // A missing, failed or blank ACL is sent as "none", so ACL in the reply is never null or
      // empty when this line is reached.
      if (acldata == null || (acldata != null && acldata.trim().length() == 0)) acldata = "none";
      method_result.put("ACL", acldata);
    }
    catch (AbortByteSyncException abse) {
      // do nothing
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
    }
    finally {
      if (os != null) {
        try {
          os.close();
        }
        catch (IOException ioe) {}
      }
    }
    keepAliveTask.interrupt();
    while (keepAliveTask.isAlive()) {
      Utils.pause (1000L);
    }
  }

  public void rpcGetInstanceFSEventSubscriber (Map params, Map method_result, Session session) {
    String jobId = (String) params.get("JOB_ID");
    String rootDir = (String) params.get("ROOT_DIR");
    String key = "fsmon://subscsriber/" + jobId + "_" + rootDir;
    FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
    if (subscriber == null) {
      subscriber = new FileSystemEventSubscriber (jobId, rootDir);
      FRPRuntime.putCache (key, subscriber);
    }
    method_result.put("KEY", key);
  }

  public void rpcDestroyFSEventSubscriber (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    // Passes true to getCache, where every other lookup on these keys passes false.
    FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, true);
    subscriber = null;
  }

  public void rpcStartFSEventSubscriber (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    Boolean purge = (Boolean) params.get("PURGE");
    try {
      // A key that is unknown or already destroyed fails with "invalid event subscription",
      // returned under EXCEPTION instead of being thrown.
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      subscriber.start(purge);
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcCountSubscriberFSEvents (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      // COUNT is absent from the reply when the lookup fails; EXCEPTION is set instead.
      int count = subscriber.getEventsCount();
      method_result.put ("COUNT", new Integer(count));
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcPullSubscriberFSEvents (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      // The events list is serialized back as returned, so its entries must pass the client's own
      // stream handling.
      List events = subscriber.pullEvents();
      method_result.put ("EVENTS", events);
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcConfirmSubscriberFSEvents (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      subscriber.confirm();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcUnconfirmSubscriberFSEvents (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      subscriber.unconfirm();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcStopFSEventSubscriber (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventSubscriber subscriber = (FileSystemEventSubscriber) FRPRuntime.getCache (key, false);
      if (subscriber == null) {
        throw new IllegalStateException ("invalid event subscription");
      }
      subscriber.stop();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }


  public void rpcGetInstanceFSEventPublisher (Map params, Map method_result, Session session) {
    String jobId = (String) params.get("JOB_ID");
    String rootDir = (String) params.get("ROOT_DIR");
    String key = "fsmon://publisher/" + jobId + "_" + rootDir;
    FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
    if (publisher == null) {
      publisher = new FileSystemEventPublisher (jobId, rootDir);
      FRPRuntime.putCache (key, publisher);
    }
    method_result.put("KEY", key);
  }

  public void rpcDestroyFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, true);
    publisher = null;
  }

  public void rpcStartFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
      if (publisher == null) {
        throw new IllegalStateException ("invalid publisher");
      }
      publisher.start();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcStopFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
      if (publisher == null) {
        throw new IllegalStateException ("invalid publisher");
      }
      publisher.stop();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcAddIgnoreToFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
      if (publisher == null) {
        throw new IllegalStateException ("invalid publisher");
      }
      // PATH, DIR and PATHS are each optional and every one present is applied; a call with none
      // of them does nothing.
      String path = null;
      path = (String) params.get("PATH");
      if (path != null) {
        publisher.addFileToIgnore (path);
      }
      path = (String) params.get("DIR");
      if (path != null) {
        publisher.addDirToIgnore (path);
      }
      List paths = (List) params.get("PATHS");
      if (paths != null) {
        publisher.addFileToIgnore (paths);
      }
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcRemoveIgnoreFromFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
      if (publisher == null) {
        throw new IllegalStateException ("invalid publisher");
      }
      Boolean grace = (Boolean) params.get("GRACE");
      String path = null;
      path = (String) params.get("PATH");
      if (path != null) {
        // Without GRACE the one-argument overloads are used; the PATHS list always uses the
        // overload without a grace flag.
        if (grace == null) publisher.removeFileToIgnore (path);
        else publisher.removeFileToIgnore (path, grace.booleanValue());
      }
      path = (String) params.get("DIR");
      if (path != null) {
        if (grace == null) {
          publisher.removeDirToIgnore (path);
        }
        else {
          publisher.removeDirToIgnore (path, grace.booleanValue());
        }
      }
      List paths = (List) params.get("PATHS");
      if (paths != null) {
        publisher.removeFileToIgnore (paths);
      }
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }

  public void rpcClearIgnoresFromFSEventPublisher (Map params, Map method_result, Session session) {
    String key = (String) params.get("KEY");
    try {
      FileSystemEventPublisher publisher = (FileSystemEventPublisher) FRPRuntime.getCache (key, false);
      if (publisher == null) {
        throw new IllegalStateException ("invalid publisher");
      }
      publisher.clearIgnores();
    }
    catch (Exception e) {
      log.debug("", e);
      log.error (e.getMessage());
      method_result.put ("EXCEPTION", e.toString());
    }
  }


  /**
   *  Get the number of entries in a directory
   */
  public void rpcGetDirProperties (Map params, Map method_result, Session session) throws Exception {
    String fullpath = (String) params.get("FULLPATH");
		File fDir = new File(fullpath);
		// File.list returns null when the path is not a readable directory; the dereference then
		// throws and action logs it without sending a result.
		int listSize = fDir.list().length;
		method_result.put("LIST_SIZE", new Integer(listSize));
  }




  /**
   *  Get the subdirectories of a directory, or the file system roots on Windows
   */
  public void rpcGetDirList (Map params, Map method_result, Session session) throws Exception {
    String parentDir = (String) params.get("PARENT_DIR");
    List dirList = new ArrayList();
    File[] files;
    // On Windows "/" lists the drive roots instead of a directory.
    if (parentDir.equals("/") && Platform.isWindows()) {
			files = File.listRoots();
		}
    else {
			File fParent = new File(parentDir);
			files = fParent.listFiles(
					new FileFilter() {
							public boolean accept(File f){
								return f.isDirectory();
								}
					}
				);
    }

    // listFiles returns null for an unreadable or missing directory, which yields an empty
    // DIR_LIST.
    if (files != null) {
      for(int i=0; i<files.length; i++) {
        FileDetails file = new FileDetails();
        // Drive roots have an empty name, so their absolute path such as "C:\" is shown instead.
        if (files[i].getName().equals("")) file.setName(files[i].getAbsolutePath());
        else file.setName(files[i].getName());
        file.setAbsPath(files[i].getAbsolutePath());
        dirList.add(file);
      }
    }

    // Sorting uses FileDetails' natural order, so FileDetails must be Comparable or the sort
    // throws.
    Collections.sort(dirList);
    method_result.put("DIR_LIST", dirList);
  }

  public void rpcSetRealtimeJob (Map params, Map method_result, Session session) throws Exception {
    String jobID = (String) params.get("JOB_ID");
    // REALTIME must be present; a missing value throws during unboxing and no result is sent.
    boolean realtime = ((Boolean) params.get("REALTIME")).booleanValue();
    if (realtime) {
      FRPRealTimeRuntime.addRemoteRealtimeJob(jobID);
    }
    else {
      FRPRealTimeRuntime.removeRemoteRealtimeJob(jobID);
    }
  }
  
  public void rpcIsRealtimeJob (Map params, Map method_result, Session session) throws Exception {
    String jobID = (String) params.get("JOB_ID");
    boolean realtime = FRPRealTimeRuntime.isRemoteRealtimeJob(jobID);
    method_result.put("REALTIME", new Boolean(realtime));
  }

  public void rpcKeepAlive (Map params, Map method_result, Session session) throws Exception {
    method_result.put("ACK", Boolean.TRUE);
  }

  public void rpcGetConfigParameters (Map params, Map method_result, Session session) {
    FRPGlobals globals = FRPGlobals.getInstance();
    // The Properties object is sent as returned by FRPGlobals, together with the two log settings
    // as strings.
    Properties properties = globals.getProperties();
    method_result.put("CONFIG.PARAMS", properties);
    LogPropertiesManager logPropertiesManager = LogPropertiesManager.getInstance();
    String logPriority = logPropertiesManager.getLogPriority();
    String maxLogSize = logPropertiesManager.getLogFileSIze();
    method_result.put("MAX_LOG_SIZE", maxLogSize);
    method_result.put("LOG_PRIORITY", logPriority);
  }

  public void rpcSetConfigParameters (Map params, Map method_result, Session session) {
    Properties properties = (Properties) params.get("CONFIG.PARAMS");
    FRPGlobals globals = FRPGlobals.getInstance();
    // Global properties are applied before the log files are changed, so a log-file failure leaves
    // the new properties in place.
    globals.setProperties(properties);
    String maxLogSize = (String)params.get("MAX_LOG_SIZE");
    String logPriority = (String)params.get("LOG_PRIORITY");
    LogPropertiesManager logPropertiesManager = LogPropertiesManager.getInstance();
    try {
      logPropertiesManager.modifyPropertiesFiles(logPriority, maxLogSize);
    } 
    catch (Exception exception) {
      // The exception object itself is returned under ERROR, so it travels back in the serialized
      // result map.
      method_result.put("ERROR", exception);
    }
  }
  
  
  public void rpcSendJobStatus (Map params, Map method_result, Session session) {
    String jobID = (String) params.get("JOBID");
    // The reply map stays empty; the call only triggers JobLauncher.sendStatus for the job.
    JobLauncher.sendStatus (jobID);
  }
}
