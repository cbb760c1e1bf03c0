/*
 * Holds one configured replication job with its connection, its two computers and its filters.
 * From these it works out which side is local, which addresses to dial, and a fingerprint hash of
 * the job's settings. The constructor sets the connection's initiator to "A" unless it is "B", and
 * computes the hash once; isChanged compares these hashes to detect an edited job after a reload.
 * start_job builds a Summary, get_summary builds one lazily, end_job marks it succeeded or failed,
 * and closeSummary clears it. requestStop raises a stop flag that stopped lowers again.
 */
package net.almevan.frp.engine.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.util.DateHolder;

public class FRPJob {

  private File _data_dir;
  private boolean _delete_data_on_stop = false;
  private boolean _stop_requested = false;
  private Job _job;
  private Connection _connection;
  private ComputerMaster _computerA;
  private ComputerMaster _computerB;
  private Summary _summary;
  private List _filters;
  private int _job_hash = 0;

  public FRPJob(Job job, Connection connection, ComputerMaster computerA,
      ComputerMaster computerB, List filters) {
    _job = job;
    _connection = connection;
    _computerA = computerA;
    _computerB = computerB;
    _filters = filters;
    // Any value other than "B", null included, is written back as "A" on the passed Connection, so
    // the local/remote lookups below only ever see two cases.
    if (!"B".equalsIgnoreCase(_connection.getWhoConnects()))
      _connection.setWhoConnects("A");
    _job_hash = buildHash(job);
  }

  /**
   * Concatenates the job fields, every directory pair and the daily schedule into one string and
   * returns its String.hashCode. The constructor calls it only once, so later changes to the Job
   * object do not alter the stored hash.
   */
  private int buildHash(Job job) {
    StringBuffer sb = new StringBuffer();
    sb.append(job.getConnectionID());
    sb.append(job.getJobID());
    sb.append(job.getJobName());
    sb.append(job.getJobActive());
    sb.append(job.getUseBandwidthThrottling());
    sb.append(job.getBandwidthThrottling());
    sb.append(job.getFileCompression());
    sb.append(job.getFileEncryption());
    sb.append(job.getSyncType());

    DirectoryPair[] dir_pairs = job.getDirectoryPair();
    for (int i = 0; i < dir_pairs.length; i++) {
      sb.append(dir_pairs[i].getPath1());
      sb.append(dir_pairs[i].getPath2());
      sb.append(dir_pairs[i].getShare1());
      sb.append(dir_pairs[i].getShare2());
      sb.append(dir_pairs[i].getItemsToExclude());
      sb.append(dir_pairs[i].getItemsToInclude());
    }
    JobDailySchedule sched = job.getJobDailySchedule();
    sb.append(sched.getInterval());
    sb.append(sched.getPauseEnabled());
    sb.append(sched.getPauseStart());
    sb.append(sched.getPauseEnd());
    sb.append(sched.getPauseDuration());
    sb.append(sched.getRepStart());
    sb.append(sched.getRunFrequency());

    int[] days = sched.getDayNum();
    for (int i = 0; i < days.length; i++) {
      sb.append(days[i]);
    }

    String s = sb.toString();
    return s.hashCode();
  }

  public ComputerMaster get_computerA() {
    return _computerA;
  }

  public ComputerMaster get_computerB() {
    return _computerB;
  }

  public Connection get_connection() {
    return _connection;
  }

  public Job get_job() {
    return _job;
  }

  public String getID() {
    return _job.getJobID();
  }

  /**
   * With whoConnects "B", computer B is local and A is remote; in every other case A is local.
   */
  public ComputerMaster getLocalComputer() {
    if ("B".equalsIgnoreCase(_connection.getWhoConnects()))
      return _computerB;
    return _computerA;
  }

  public ComputerMaster getRemoteComputer() {
    if ("B".equalsIgnoreCase(_connection.getWhoConnects()))
      return _computerA;
    return _computerB;
  }

  /**
   * An explicit connection IP gives a single entry with the connection's port. A null or empty IP
   * instead gives one entry per adapter of the remote computer, in adapter order, so a remote with
   * no adapters yields an empty array.
   */
  public AddressPort[] getConnectionIPPort() {
    List duples = new ArrayList();
    String ip_address = _connection.getConnectionIP();
    String port = _connection.getConnectionPort();
    AddressPort default_ap = new AddressPort(ip_address, port);

    if (ip_address == null || "".equals(ip_address)) {
      ComputerMaster remote_comp = getRemoteComputer();
      CompAdapterDtl[] adapters = remote_comp.getCompAdapterDtl();
      for (int i = 0; i < adapters.length; i++) {
        AddressPort ap = new AddressPort(adapters[i].getIPAddress(), adapters[i].getPort());
        duples.add(ap);
      }
    } else {
      duples.add(default_ap);
    }
    AddressPort[] duples_array = new AddressPort[duples.size()];
    duples.toArray(duples_array);

    return duples_array;
  }

  public void requestStop() {
    _stop_requested = true;
  }

  public boolean is_stop_requested() {
    return _stop_requested;
  }

  private void reset_summary() {
    _summary = null;
  }

  /**
   * Looks the connection up by ID in the global model rather than using _connection. If no ID
   * matches, both computer IDs stay null and the initiator stays "A". Only directory pair 0 is
   * used for the paths.
   */
  public void start_job() {
    _summary = new Summary(_job.getJobID(), _job.getJobName());
    Enumeration connections = ModelFactory.getInstance().getModel().enumerateConnection();
    String connectionID = _job.getConnectionID();
    String computerAID = null, computerBID = null, whoConnects = "A";
    while (connections.hasMoreElements()) {
      Connection conn = (Connection) connections.nextElement();
      if (conn.getConnectionID().equals(connectionID)) {
        computerAID = conn.getComputerAID();
        computerBID = conn.getComputerBID();
        whoConnects = conn.getWhoConnects();
        break;
      }
    }

    String localServer = computerAID, remoteServer = computerBID;

    // adjust the variables per whoConnects
    if ("B".equalsIgnoreCase(whoConnects)) {
      localServer = computerBID;
      remoteServer = computerAID;
    }

    _summary.setLocalServer(localServer);
    _summary.setRemoteServer(remoteServer);

    DirectoryPair directoryPair = _job.getDirectoryPair(0);
    // The destination is always built from B's ID and the second share and path, whatever the
    // initiator is; for example computer "B1", share "data" and path "x" give "B1:/data/x".
    _summary.setDestPath(computerBID + ":/" + directoryPair.getShare2() + "/" + directoryPair.getPath2());

    // REPEAT, IMMED and ONCE get readable labels; any other code is shown unchanged.
    String freq = _job.getJobDailySchedule().getRunFrequency();
    if (freq.equals("REPEAT")) {
      freq = "Repeating Job";
    } else if (freq.equals("IMMED")) {
      freq = "Runs Immediately";
    } else if (freq.equals("ONCE")) {
      freq = "Runs Once";
    }

    _summary.setFrequency(freq);
    _summary.setJobType(_job.getSyncType());
    _summary.setJobEncryption("Y".equalsIgnoreCase(_job.getFileEncryption()));
    _summary.setJobCompression("Y".equalsIgnoreCase(_job.getFileCompression()));
    _summary.setSourcePath(computerAID + ":/" + directoryPair.getShare1() + "/" + directoryPair.getPath1());
    DateHolder dateHolder = new DateHolder(_job.getJobDailySchedule().getInterval());
    String hour = dateHolder.getHourInDay();
    String min = dateHolder.getMinute();

    // A nonzero hour with minute "59" is reported as "24 hours". Otherwise a minute of "0" shows
    // hours, and any other minute shows only the minutes, so hour "2" with minute "30" becomes "30
    // minutes".
    if (!"0".equals(hour)) {
      if ("59".equals(min)) {
        min = "0";
        hour = "24";
      }
    }
    if (min.equals("0")) {
      _summary.setInterval(hour + " hours");
    } else {
      _summary.setInterval(min + " minutes");
    }

    // Lists that hold only whitespace count as not defined, because they are trimmed before the
    // length check.
    String inclusions = directoryPair.getItemsToInclude().trim(), exclusions = directoryPair.getItemsToExclude().trim();
    if (inclusions.length() > 0 || exclusions.length() > 0) {
      _summary.setInclusionExclusionDefined(true);
    }
  }

  /**
   * Builds the summary on first use, or again after closeSummary.
   */
  public Summary get_summary() {
    if (_summary == null)
      start_job();
    return _summary;
  }

  /**
   * Does nothing when no summary exists, for example after closeSummary.
   */
  public void end_job(boolean success) {
    if (_summary != null) {
      if (success)
        _summary.succeeded();
      else
        _summary.failed();
    }
  }

  public void closeSummary() {
    _summary = null;
  }

  /**
   * A non-repeating job is skipped once a state file exists for its ID; a REPEAT job, compared
   * without regard to case, always returns false.
   */
  public boolean dontRun() {
    if (!"REPEAT".equalsIgnoreCase(_job.getJobDailySchedule().getRunFrequency())) {
      return FRPRuntime.getJobStateFile(getID()).exists();
    }
    return false;
  }

  public int get_job_hash() {
    return _job_hash;
  }

  /**
   * Compares only the settings hashes taken at construction, not the live Job objects.
   */
  public boolean isChanged(FRPJob new_job) {
    return _job_hash != new_job.get_job_hash();
  }

  public int hashCode() {
    return _job_hash;
  }

  /**
   * Clears the flag set by requestStop so the job can be started again.
   */
  public void stopped() {
    _stop_requested = false;
  }

  public boolean isDeleteDataOnStop() {
    return _delete_data_on_stop;
  }

  /**
   * Only sync types whose code starts with '2' may delete data on stop; every other type forces
   * false.
   */
  public void setDeleteDataOnStop(boolean do_delete) {
    if (_job.getSyncType().charAt(0) == '2')
      _delete_data_on_stop = do_delete;
    else
      _delete_data_on_stop = false;
  }

  /**
   * Cached after the first call. For sync types starting with '2', the directory is also created
   * if it is missing.
   */
  public File getDataDir() {
    if (_data_dir == null) {
      _data_dir = getDataDir(getID());
      if (_job.getSyncType().charAt(0) == '2') {
        if (!_data_dir.exists()) {
          _data_dir.mkdirs();
        }
      }
    }
    return _data_dir;
  }

  /**
   * The per-job directory is named by the job ID under the runtime data directory.
   */
  public static File getDataDir(String job_id) {
    File data_dir = new File(FRPRuntime.getDataDir(), job_id);
    return data_dir;
  }

  public List get_filters() {
    return _filters;
  }
}
