package net.almevan.frp.engine.replication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.multicast.receiver.LiveStatusSender;
import net.almevan.frp.config.multicast.receiver.StatusSender;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRealTimeRuntime;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.email.EmailNotifierThread;
import net.almevan.frp.engine.email.JobAlert;
import net.almevan.frp.engine.exception.AuthenticationException;
import net.almevan.frp.engine.exception.RPCException;
import net.almevan.frp.engine.log.LogSender;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.model.DailySchedule;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.model.Summary;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisher;
import net.almevan.frp.engine.rt.event.FileSystemEventPublisherProxy;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriber;
import net.almevan.frp.engine.rt.event.FileSystemEventSubscriberProxy;
import net.almevan.frp.engine.rt.replication.RealTimeReplication;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.JobLog;
import net.almevan.log.Log;
import net.almevan.util.Platform;

/**
 * Used to launch a job on schedule, including real time replication
 */
public class JobLauncher extends Thread {

   /**
    * Patterns for the formatters below, which sendStatus uses to render the next run time for
    * status messages.
    */
   private static final String MMM_D_YY_H_MM_A = "MMM d, yy h:mm a";
   private static final String MMM_D_YY = "MMM d, yy";
   private static final String H_MM_A = "h:mm a";

   /**
    * Caps the total number of attempts in replicate, the first one included, because its loop runs
    * while retries < RETRIES.
    */
   private int RETRIES = 3; // 3 retries

   private static int MAX_SEQUENCE = 10000;

   /**
    * SimpleDateFormat is not thread-safe, so sendStatus formats inside synchronized(sdf_hh_mm).
    * That one lock guards both formatters used there.
    */
   SimpleDateFormat sdf_hh_mm = new SimpleDateFormat(H_MM_A);
   SimpleDateFormat sdf_mmm_dd_yy = new SimpleDateFormat(MMM_D_YY);
   SimpleDateFormat sdf_mmm_dd_yy_hh_mm = new SimpleDateFormat(MMM_D_YY_H_MM_A);

   /**
    * Set by the per-pair replicate, and read by run afterwards to choose between real-time and
    * directory-walk mode. run nulls it before each run, so it stays null when a run fails before
    * any session is built.
    */
   private Replication replication_session;
   /**
    * Maps a share name to the remote path resolved by getSnapSharePath. It lives as long as the
    * launcher, so each share costs one ResolveShare RPC.
    */
   private Map _share_map = new HashMap();
   private DailySchedule _schedule;
   /**
    * Holds the persisted next check time and last directory walk time. It is created and loaded at
    * the start of run, and sendStatus() reads it.
    */
   private JobLauncherTimestamps _timestamps;
   private static int sequence = 0;

   Log log = Log.getLogFor(getClass());

   /**
    * Carries the job definition and its run state. run and replicate poll its stop flag, and
    * stopJob sets that flag from other threads.
    */
   FRPJob _frp_job;

   private FileSystemEventSubscriber localSub;
   private FileSystemEventSubscriberProxy remoteSub;
   private FileSystemEventPublisher localPub;
   private FileSystemEventPublisherProxy remotePub;
   /**
    * Events pulled by run for a pure real-time job. They are handed to RealTimeReplication as
    * initial events and cleared after each replicate call.
    */
   private List remote_fs_events;
   private List local_fs_events;
   /**
    * Set by each per-pair replicate call, so the last pair processed in a run decides whether the
    * e-mail alert is skipped.
    */
   private boolean untraceReplication = false;
   private ComputerMaster _local_computer;
   private ComputerMaster _remote_computer;
   private Connection _job_connection;

   public static void stopJob(FRPJob frp_job, boolean delete_data) {
      stopJob(frp_job.getID(), delete_data);
   }

   /**
    * When a launcher is cached, it records the delete flag and requests a stop. With no launcher
    * there is no thread to clean up, so the data files are deleted here when asked.
    */
   public static void stopJob(String job_id, boolean delete_data) {
      String key = "job://" + job_id;

      JobLauncher job_launcher = (JobLauncher) FRPRuntime.getCache(key, false);
      if (job_launcher != null) {
         job_launcher.stopJob(delete_data);
      } else {
         if (delete_data)
            deleteDataFiles(job_id);
      }
   }

   /**
    * Looks up the cached launcher for the job and has it resend its current waiting status.
    */
   public static synchronized void sendStatus(String jobID) {
      String key = "job://" + jobID;
      JobLauncher jobLauncher = (JobLauncher) FRPRuntime.getCache(key, false);
      jobLauncher.sendStatus();
   }

   /**
    * Start new job
    * 
    * @param frp_job
    * @return true if a new launcher thread was started
    */
   public synchronized static boolean startJob(FRPJob frp_job) {

      // Don't launch a job if it is disabled
      String active = frp_job.get_job().getJobActive();
      // Only "Y", in any case, counts as active. A null flag also returns false, because
      // equalsIgnoreCase(null) is false.
      if (!"Y".equalsIgnoreCase(active)) {
         return false; // Job not active
      }

      String key = "job://" + frp_job.getID();

      JobLauncher job_launcher = (JobLauncher) FRPRuntime.getCache(key, false);

      // This branch never starts a thread. A launcher it stops removes its own cache entry in
      // run's finally block, and only then can a later startJob create a new one.
      if (job_launcher != null) {
         FRPJob running_job = job_launcher._frp_job;
         if (running_job.isChanged(frp_job)) {
            job_launcher.log.debug("Job has been modified by user " + key);
            // The state and run files are deleted as well, so the changed job does not inherit the
            // old completion state or next check time.
            job_launcher.stopJob(true);
            File f = FRPRuntime.getJobStateFile(job_launcher._frp_job.getID());
            f.delete();
            f = FRPRuntime.getJobRunFile(job_launcher._frp_job.getID());
            f.delete();
            deleteDataFiles(job_launcher._frp_job.getID());
         } else {

            // A null schedule means run has not built it yet. Only a one-time job whose schedule
            // exists goes on to the run-now check.
            if (job_launcher._schedule == null
                  || job_launcher._schedule.isRepeat())
               return false; // job already running

            // One-time job: it is restarted if the user requested a run

            Boolean run_now_requested = Boolean.FALSE;
            try {
               String run_now_key = "RUN_NOW"
                     + job_launcher._frp_job.getID();
               // Read with true, the form this class also uses to drop cache entries, so the
               // request is consumed here.
               run_now_requested = (Boolean) FRPRuntime.getCache(run_now_key,
                     true);
            } catch (Exception e) {
               // An entry that is not a Boolean counts as no request.
               run_now_requested = Boolean.FALSE;
            }

            // The one-time job is stopped without deleting its data and its state file is removed.
            // The request is then stored under the "2RUN_NOW" key, which the run loop also checks,
            // because the plain entry was just consumed.
            if (Boolean.TRUE.equals(run_now_requested)) {
               job_launcher.log.debug("Restarting one time job");
               job_launcher.stopJob(false);
               File f = FRPRuntime.getJobStateFile(job_launcher._frp_job
                     .getID());
               f.delete();
               String run_now_key = "2RUN_NOW"
                     + job_launcher._frp_job.getID();
               FRPRuntime.putCache(run_now_key, Boolean.TRUE);
            }
         }

         return false;
      }

      job_launcher = new JobLauncher(frp_job);
      // The launcher is cached before the thread starts, so the key exists for as long as the
      // thread runs. run's finally block removes it.
      FRPRuntime.putCache(key, job_launcher);

      job_launcher.setPriority(Thread.NORM_PRIORITY);

      job_launcher.start();

      // startJob is static synchronized, so the class lock is held during this one-second pause.
      Utils.pause(1000);

      return true;
   }

   /**
    * Stop all jobs immediately
    */
   public static void stopAllJobs() {
      try {
         Iterator i = FRPRuntime.getCacheIterator("job://");
         if (i == null)
            return;

         while (i.hasNext()) {
            JobLauncher job_launcher = (JobLauncher) i.next();
            job_launcher.stopJob(false);
         }

      } catch (Throwable t) {
         // The class object is resolved lazily through jobLauncherClass because this method is
         // static. Any failure while stopping is logged, not rethrown.
         Log
               .getLogFor(jobLauncherClass == null ? (jobLauncherClass = classForName("net.almevan.frp.engine.replication.JobLauncher"))
                     : jobLauncherClass).error(t.getMessage());
      }
   }

   /**
    * @param frp_job
    */
   public JobLauncher(FRPJob frp_job) {
      super();
      _frp_job = frp_job;
      // The job is marked stopped before the thread starts, the same call run makes when it exits.
      _frp_job.stopped();
      setName("JobLauncher_" + frp_job.getID());

   }

   /**
    * Builds the connections and the schedule, then loops until a stop is requested, running
    * replicate whenever a run is due or the user asks for one. Every exit path goes through the
    * finally block, which releases connections and real-time resources and removes the cache
    * entry.
    */
   public void run() {
      TCPConnection tcp_connection = null;
      TCPConnection tcp_connection2 = null;

      String key = "job://" + _frp_job.getID();

      try {
         try {

            _local_computer = _frp_job.getLocalComputer();
            _remote_computer = _frp_job.getRemoteComputer();
            _job_connection = _frp_job.get_connection();

            AddressPort[] addresses = _frp_job.getConnectionIPPort();
            String password = _remote_computer.getPassword();

            // The first connection carries the replication session. The second is used for the
            // real-time RPCs and the proxy objects, and it stays open between runs.
            tcp_connection = new TCPConnection(addresses, password, false);

            tcp_connection2 = new TCPConnection(addresses, password, false);

            boolean success = false;

            long now = System.currentTimeMillis();

            _schedule = new DailySchedule(_frp_job.get_job()
                  .getJobDailySchedule());
            _timestamps = new JobLauncherTimestamps();
            // When the run file is missing or unreadable, the default of 30 seconds after
            // construction is kept.
            _timestamps.load();

            // A stored time already in the past triggers the missed run right away. For example, a
            // saved 09:00 with now at 09:20 sets the next check to now, so the first loop pass
            // runs the job. Any other stored value, including the 30-second default, is replaced
            // by the schedule's next execution time.
            long next_run_time = _timestamps.getNextCheckTime();
            if (next_run_time > 0) {
               if (next_run_time < now) {
                  _timestamps.setNextCheckTime(now);
                  log.debug("Will immediately run missed job now");
               } else {
                  _timestamps.setNextCheckTime(_schedule.getNextExecTime());
               }
            } else {
               _timestamps.setNextCheckTime(_schedule.getNextExecTime());
            }
            _timestamps.save();

            boolean run_now = false;

            // Returning here still passes through the finally block, which removes the cache
            // entry.
            if (!_schedule.isRepeat() && _frp_job.dontRun()) {
               return; // One-time job that should not be run
            }

            log.debug("Started job " + key);
            log.debug("Next run time is "
                  + new Date(_timestamps.getNextCheckTime()));
            log.debug("Now is " + new Date());

            // "Waiting" is only reported when the run is not yet due.
            if (now < _timestamps.getNextCheckTime()) {
               sendStatus("Waiting", _timestamps.getNextCheckTime());
               LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                     "Replication Waiting");
            }

            Boolean run_now_requested = Boolean.FALSE;
            String run_now_key = "RUN_NOW" + _frp_job.getID();

            // The longest time the settle wait below may delay a real-time run, compared against
            // currentTimeMillis differences, so in milliseconds.
            long maxDelay = FRPGlobals.getInstance()
                  .getRealtimeMaxTriggerDelay();
            long delayWindowStart = 0;

            while (!_frp_job.is_stop_requested()) {
               // Taking the job out of the real-time registry and stopping its resources without
               // deleting them makes the next run a directory walk, because isRealtimeJob then
               // returns false.
               if (FRPRealTimeRuntime.isRealtimeJobDisableRequested(_frp_job
                     .getID())) {
                  FRPRealTimeRuntime
                        .removeRealtimeJob(_frp_job.getID());
                  remoteSetRealtimeJob(tcp_connection2, false);
                  cancelRT(tcp_connection2, false);
                  FRPRealTimeRuntime.clearDisableRealtimeJobRequest(_frp_job
                        .getID());
               }

               // Real-time jobs poll twice as often as scheduled ones.
               if (_schedule.isRealtime()
                     && FRPRealTimeRuntime.isRealtimeJob(_frp_job.getID())) {
                  Utils.pause(2500);
               } else {
                  Utils.pause(5000); // OK - Sleep 5 seconds
               }

               now = System.currentTimeMillis();

               // The stop flag is checked again because the pause may have spanned a stop request.
               if (_frp_job.is_stop_requested())
                  break;

               try {
                  run_now_requested = (Boolean) FRPRuntime.getCache(run_now_key,
                        true);
               } catch (Exception e) {
                  run_now_requested = Boolean.FALSE;
               }
               // Null is mapped to FALSE because the next line unboxes the value, and a null would
               // throw there. The "2" key read below may still give null, which
               // Boolean.TRUE.equals tolerates.
               if (run_now_requested == null)
                  run_now_requested = Boolean.FALSE;

               if (!run_now_requested) {
                  try {
                     run_now_requested = (Boolean) FRPRuntime.getCache("2"
                           + run_now_key, true);
                  } catch (Exception e) {
                     run_now_requested = Boolean.FALSE;
                  }
               }

               // Without a user request, the job runs only if the schedule or pending real-time
               // events call for it.
               if (!Boolean.TRUE.equals(run_now_requested)) {

                  boolean rtCapability = false;

                  try {
                     // Real-time capability needs both the local registry and the remote side to
                     // agree. An IOException ends the thread after marking the job not to run. Any
                     // other exception escapes to the outer catch and ends the thread too.
                     rtCapability = isRealtimeJob(_frp_job.getID(),
                           tcp_connection2);
                     if (!rtCapability && !tcp_connection2.isConnected()) {
                        tcp_connection2.reconnect();
                     }
                  } catch (IOException exception) {
                     log.error(exception.getMessage());
                     log.warn("Destination server is unavailable");
                     sendStatus("Destination server is unavailable", 0);
                     _frp_job.dontRun();
                     return;
                  }
                  boolean pureRealtimeJob = _schedule.isRealtime()
                        && rtCapability;

                  // Not yet time to run, unless a pure realtime job ignores the schedule
                  if ((!pureRealtimeJob
                        || !FRPGlobals.getInstance()
                              .isRealtimeIgnoreJobSchedule())
                        && now < _timestamps.getNextCheckTime()) {
                     continue;
                  }

                  // When no events are pending, the pass ends without running, and the next check
                  // time is left unchanged.
                  if (pureRealtimeJob) {
                     // Verify that job events exist, if they do,
                     // this might be a queued job
                     remote_fs_events = remoteSub.pullEvents();
                     local_fs_events = localSub.pullEvents();

                     if ((remote_fs_events.size() + local_fs_events.size()) == 0) {
                        // No events.. so this is not a queued job
                        continue;
                     }

                     // Wait for events to settle, but no longer than the
                     // maximum trigger delay
                     long silentInterval = FRPGlobals.getInstance()
                           .getRealtimeSilentBeforeTrigger();
                     // The loop waits until no event has arrived for silentInterval, but not past
                     // maxDelay. For example, with a 5-second silence and a 30-second cap, events
                     // arriving every 2 seconds keep it pausing one second at a time until 30
                     // seconds after the window opened.
                     while (true) {
                        long lastEventTime = FileSystemEventPublisher
                              .getRealtimeLastEventTime();
                        long currentTime = System.currentTimeMillis();
                        long delta = currentTime - lastEventTime;
                        if (delta >= silentInterval) {
                           delayWindowStart = 0;
                           break;
                        }
                        // delayWindowStart is declared outside the main loop and is reset when
                        // the events settle or the cap is hit, so each wait opens a fresh window.
                        if (delayWindowStart == 0) {
                           delayWindowStart = currentTime;
                        }
                        long delayWindow = currentTime
                              - delayWindowStart;
                        if (delayWindow >= maxDelay) {
                           delayWindowStart = 0;
                           break;
                        }
                        Utils.pause(1000); // Wait a second and try
                        // again
                     }
                  }

                  // Reaching this point means a run is due.
                  run_now = true;

                  if (!run_now) {
                     _timestamps.setNextCheckTime(_schedule.getNextExecTime());
                     sendStatus("Waiting", _timestamps.getNextCheckTime());
                     LiveStatusSender.getInstance().addEntry(
                           _frp_job.getID(), "Replication Waiting");

                     if (_timestamps.getNextCheckTime() == 0)
                        break; // Execute job only once
                  }
               }

               try {
                  if (Boolean.TRUE.equals(run_now_requested))
                     log.info("User initiated job execution");

                  replication_session = null;
                  success = replicate(tcp_connection, tcp_connection2);
                  // The events are cleared so they are not passed again as initial events to a
                  // later session.
                  if (remote_fs_events != null)
                     remote_fs_events.clear();
                  if (local_fs_events != null)
                     local_fs_events.clear();

                  // A one-time job writes Completed or Failed to its state file and leaves the
                  // loop. The finally block then stops the thread.
                  if (!_schedule.isRepeat()) {
                     String completion_status = success ? "Completed"
                           : "Failed";
                     FRPRuntime.createJobStateFile(_frp_job.getID(),
                           completion_status);
                     sendStatus(completion_status, 0);
                     LiveStatusSender.getInstance().addEntry(
                           _frp_job.getID(),
                           success ? "Replication Completed"
                                 : "Replication Failed");
                     break; // One-time job runs only once
                  }

                  now = System.currentTimeMillis();

                  // The session is null when replicate failed before building any session, for
                  // example on connection errors. In that case the mode is left as it was.
                  if (replication_session != null) {

                     // A failed real-time run falls back to a directory walk. The job is removed
                     // from the registries and its resources are stopped, while their cache
                     // entries are kept.
                     if (replication_session.isRtMode()) { // Replication
                        // was real
                        // time
                        if (!success) {
                           log
                                 .debug("Due to replication failure, next replication would be DIR_WALK.");
                           FRPRealTimeRuntime.removeRealtimeJob(_frp_job
                                 .getID());
                           remoteSetRealtimeJob(tcp_connection2, false);
                           cancelRT(tcp_connection2, false);
                        } else {
                           long last_dir_walk = _timestamps
                                 .getLastDirwalkTime();
                           long dir_walk_interval = FRPGlobals
                                 .getInstance()
                                 .getRealtimeDirWalkInterval();

                           // For example, with the last walk at 10:00 and a one-hour interval, a
                           // successful real-time run at 11:05 forces the next run to be a walk.
                           if (now > (last_dir_walk + dir_walk_interval)) { // Interval
                              // for
                              // directory
                              // walk
                              // reached
                              log
                                    .debug("DIR_WALK interval has reached, next replication would be DIR_WALK.");
                              FRPRealTimeRuntime
                                    .removeRealtimeJob(_frp_job.getID());
                              remoteSetRealtimeJob(tcp_connection2, false);
                              cancelRT(tcp_connection2, false);
                           }

                        }

                     } else { // Replication was a DIR_WALK, not REALTIME

                        // After a successful walk, a qualifying job sets up real-time resources
                        // without purging and registers itself locally and remotely. The walk time
                        // it records starts the interval checked above. A failure here only leaves
                        // the job in walk mode.
                        if (success && isRealtimeJobDef()
                              && isRealtimeSupported(tcp_connection2, null)) {
                           try {
                              establishRT(tcp_connection2, false);
                              FRPRealTimeRuntime.addRealtimeJob(_frp_job
                                    .getID());
                              remoteSetRealtimeJob(tcp_connection2, true);
                              _timestamps.setLastDirwalkTime(now);
                              log
                                    .debug("DIR_WALK replication completed, next will be REALTIME.");
                           } catch (Exception e) {
                              log.debug("", e);
                              log
                                    .error("Failed to prepare to REAL-TIME replication, reason: "
                                          + e.toString());
                           }
                        }
                     }
                  }

                  // The next check time is persisted after every repeating run, so a restart
                  // resumes the schedule.
                  _timestamps.setNextCheckTime(_schedule.getNextExecTime());
                  _timestamps.save();

                  // A status value of -1 makes sendStatus show that the job waits on changes
                  // instead of a clock time.
                  if (_schedule.isRealtime()
                        && FRPRealTimeRuntime.isRealtimeJob(_frp_job.getID())) {
                     sendStatus("Waiting", -1); // Real Time
                     // Replications
                     // Waiting for
                     // Changes
                  } else {
                     sendStatus("Waiting", _timestamps.getNextCheckTime());
                  }
                  LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                        "Replication Waiting");
               } catch (Throwable t) {
                  // Both connections are closed and the loop goes on. The next check time is not
                  // advanced, so a scheduled run tries again on the next pass, and replicate
                  // reconnects.
                  log.debug("Replication error ", t);
                  log.warn("Replication error " + t.getMessage());
                  if (tcp_connection != null)
                     tcp_connection.close();
                  if (tcp_connection2 != null)
                     tcp_connection2.close();
                  FRPRuntime.runGC();

                  continue; // Retry replication
               }

            } // While not stop requested

         } catch (Throwable t) {
            // Any error outside the per-run catch ends the loop and is logged only at debug level.
            log.debug("", t);
         }
      } finally {

         if (tcp_connection != null)
            tcp_connection.close();
         if (tcp_connection2 != null)
            tcp_connection2.close();

         // The connections are closed just before this, so the remote part of cancelRT runs only
         // if tcp_connection2 still reports connected. Local resources are always stopped and
         // dropped from the cache.
         if (FRPRealTimeRuntime.isRealtimeJob(_frp_job.getID())) {
            log.debug("Stopping and removing all realtime resources");
            FRPRealTimeRuntime.removeRealtimeJob(_frp_job.getID());
            cancelRT(tcp_connection2, true);
         }

         FRPRuntime.getCache(key, true);

         _frp_job.stopped();

         if (_frp_job.isDeleteDataOnStop())
            deleteDataFiles(_frp_job.getID());

         log.info("Stopped job " + key);
         LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
               "Replication Stopped");
      }

   }

   /**
    * Local registration is checked first, so the remote RPC is only made for jobs registered here.
    */
   private boolean isRealtimeJob(String jobID, TCPConnection conn)
         throws Exception {
      return FRPRealTimeRuntime.isRealtimeJob(jobID)
            && remoteIsRealtimeJob(jobID, conn);
   }

   /**
    * Resends the waiting status from the current schedule and timestamps. It needs run to have set
    * _schedule and _timestamps.
    */
   public void sendStatus() {
      if (_schedule.isRealtime()
            && FRPRealTimeRuntime.isRealtimeJob(_frp_job.getID())) {
         sendStatus("Waiting", -1); // Real Time Replications Waiting for
         // Changes
      } else {
         sendStatus("Waiting", _timestamps.getNextCheckTime());
      }
   }

   /**
    * Tells the remote side, through the SetRealtimeJob RPC, whether this job runs in real-time
    * mode. Only failures when enabling reach the caller.
    */
   private void remoteSetRealtimeJob(TCPConnection conn, boolean realtime)
         throws Exception {
      try {
         RPCDriver rpc = new RPCDriver(conn);
         Map p = new HashMap();
         p.put("JOB_ID", _frp_job.getID());
         p.put("REALTIME", new Boolean(realtime));
         rpc.callFunction("SetRealtimeJob", p, true, -1);
      } catch (Exception e) {
         if (!realtime)
            return; // Ignore errors when only cleaning up
         throw e;
      }
   }

   /**
    * Reconnects if needed and asks the remote side through the IsRealtimeJob RPC. It expects a
    * Boolean under REALTIME in the reply.
    */
   private boolean remoteIsRealtimeJob(String jobID, TCPConnection conn)
         throws Exception {
      if (!conn.isConnected()) {
         conn.reconnect();
      }
      RPCDriver rpc = new RPCDriver(conn);
      Map p = new HashMap();
      p.put("JOB_ID", jobID);
      Map r = rpc.callFunction("IsRealtimeJob", p, true, -1);

      boolean isRealtime = ((Boolean) r.get("REALTIME")).booleanValue();
      return isRealtime;
   }

   /**
    * Run one replication of all directory pairs of the job, with retries
    * 
    * @return true if the replication succeeded
    */
   private boolean replicate(TCPConnection tcp_connection,
         TCPConnection tcp_connection2) throws UnknownHostException,
         IOException, AuthenticationException {

      // jlog stays null if getJobLog fails. The finally block then skips the summary log and the
      // summary upload.
      JobLog jlog = null;
      boolean status = true;
      String summaryLog = null; // reference to the location of the Summary
      // Log
      String text_summary = null;

      String job_id = _frp_job.get_job().getJobID();
      LiveStatusSender liveStatusSender = LiveStatusSender.getInstance();
      // The date-time sequence, combined with the job id, names this run's log and its log
      // context.
      String job_sequence = getSequence();
      try {
         jlog = JobLog.getJobLog(job_id, job_sequence);
         summaryLog = jlog.getSummaryFile();

         // Set the "Nested Diagnostic Context" to the job id and sequence,
         // which identifies the log entries of this run
         String ndc = job_id + '_' + job_sequence;
         // The context is removed in the finally block, after the summary has been written.
         jlog.pushContext(ndc);

         // Paired with end_job in the finally block, which records the final status and builds the
         // summary.
         _frp_job.start_job();

         liveStatusSender.addEntry(job_id, "Replication started "
               + new Date());

         DirectoryPair[] dir_pairs = _frp_job.get_job()
               .getDirectoryPair();
         int retries = 0;
         // With RETRIES at 3 there are attempts 0, 1 and 2. The pauses before retries are 5 and
         // then 10 seconds, and the status shows "Retry 2 of 3" and "Retry 3 of 3".
         while (retries < RETRIES) {
            if (_frp_job.is_stop_requested())
               break;

            try {

               if (retries == 0) {
                  sendStatus("Connecting", 0);
                  LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                        "Connecting");
               } else {
                  Utils.pause(5000 * retries);
                  sendStatus("Connecting (Retry " + (retries + 1) + " of "
                        + RETRIES + ")", 0);
                  LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                        "Retrying connection. This is retry attempt number "
                              + (retries + 1) + " of " + RETRIES);
               }

               // Each attempt reconnects when needed, since a failed attempt closes both
               // connections.
               if (!tcp_connection.isConnected())
                  tcp_connection.reconnect();

               if (!tcp_connection2.isConnected())
                  tcp_connection2.reconnect();

               if (retries == 0) {
                  sendStatus("Replicating", 0);
                  LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                        "Replicating");
               } else {
                  sendStatus("Replicating (Retry " + (retries + 1) + " of "
                        + RETRIES + ")", 0);
                  LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                        "Retrying replication. This is retry attempt number "
                              + (retries + 1) + " of " + RETRIES);
               }

               // Replicate each directory pair. Any pair failure marks the
               // attempt as failed and skips the remaining pairs
               status = true;
               for (int i = 0; i < dir_pairs.length; i++) {
                  if (_frp_job.is_stop_requested()) {
                     jlog
                           .warn("Job terminated due to a user requested stoppage");
                     status = false;
                     break;
                  }
                  // Once status is false, the && short-circuits and no further pair is replicated.
                  status = status
                        && replicate(jlog, tcp_connection, tcp_connection2,
                              dir_pairs[i]);
               }
            } catch (Exception e) {
               // Some exceptions carry no message, so toString is used in that case.
               String err = e.getMessage() == null ? e.toString() : e
                     .getMessage();
               jlog
                     .error("JobLauncher failed to initiate replication session: "
                           + err);
               sendStatus("Failed", 0); // Indicates that the job run
               // could not start
               LiveStatusSender.getInstance().addEntry(_frp_job.getID(),
                     "Replication could not be started");
               tcp_connection.close();
               tcp_connection2.close();
               status = false;
            }

            // Retrying stops on success and also after any real-time session, success or not. A
            // failed real-time run is left for run to switch back to a directory walk.
            if (status
                  || (replication_session != null && replication_session
                        .isRtMode())) {
               break;
            }

            retries++;

         }

      } catch (Exception e) {
         log.debug("", e);

         status = false;
      } finally {
         // Only the replication connection is closed. tcp_connection2 stays open for the real-time
         // RPCs run makes after this returns.
         tcp_connection.close();

         liveStatusSender.addEntry(job_id, "Job "
               + (status ? "succeeded" : "failed"));

         _frp_job.end_job(status);
         // The summary is read after end_job, so it reflects the final status.
         Summary jobSummary = _frp_job.get_summary();
         text_summary = jobSummary.getSummary(false);

         if (jlog != null) {
            jlog.info(text_summary);
            jlog.removeContext();
            jlog.close();
            jobSummary.setTxtLogPath(summaryLog);
            jobSummary.setNDC(job_id + '_' + job_sequence);
            // Send Replication Summary to server
            LogSender.addSummarySendRequest(jobSummary);
         }
      }

      // A run reports FAILURE whenever status is false, including a user stop in the middle of the
      // pairs.
      String alertSeverity = status ? "SUCCESS" : "FAILURE";

      // No e-mail alert for an untraced replication (status 10)
      if (!untraceReplication) {

         JobAlert emailAlert = new JobAlert(alertSeverity, text_summary);

         // Set the log location for emailing log upon failure
         if (alertSeverity == "FAILURE") {
            emailAlert.setSummaryFilePath(jlog.getSummaryFile());
         }

         EmailNotifierThread.addAlert(emailAlert);

         log.debug("E-mail queued");
         log.debug("Email severity: " + alertSeverity);

         log.debug("_______________________________________");
      }

      // The live status feed brackets every run with start and end entries, whatever the outcome.
      liveStatusSender.addEntry(job_id, "Replication ended " + new Date());
      _frp_job.closeSummary();

      FRPRuntime.runGC();
      return status;
   }

   /**
    * Gives a 14-digit local date-time of the form yyyyMMddkkmmss. The kk pattern counts hours from
    * 1 to 24, so midnight prints as 24.
    */
   private String getSequence() {
      // The sequence is the current date and time

      String DATE_FORMAT = "yyyyMMdd"; // SIMPLEDATEFORMAT STRING:
      // YYYYMMDD
      String TIME_FORMAT = "kkmmss"; // SIMPLEDATEFORMAT STRING: KKMMSS

      DateFormat df = new SimpleDateFormat(DATE_FORMAT + TIME_FORMAT);

      String seq = df.format(new Date());

      return seq;
   }

   /**
    * Replicate a single directory pair
    * 
    * @param tcp_connection
    * @param dir_pair
    * @return true if the replication succeeded
    * @throws Exception
    */
   private boolean replicate(Log log, TCPConnection tcp_connection,
         TCPConnection tcp_connection2, DirectoryPair dir_pair)
         throws Exception {

      // Bandwidth Throttling

      int channel_pct = 0; // not
      // using
      // by
      // default
      long maxUploadRate = 0;
      long maxDownloadRate = 0;

      // Throttling applies only when the job flag is "Y". If any one of the three values fails to
      // parse, all of them go back to 0, the unthrottled default.
      if ("Y".equalsIgnoreCase(_frp_job.get_job()
            .getUseBandwidthThrottling())) {
         try {
            channel_pct = Integer.parseInt(_frp_job.get_job()
                  .getBandwidthThrottling());

            maxUploadRate = Long.parseLong(_frp_job.get_job()
                  .getMaxUploadRate());

            maxDownloadRate = Long.parseLong(_frp_job.get_job()
                  .getMaxDownloadRate());

         } catch (Exception e) {
            channel_pct = 0;
            maxUploadRate = 0;
            maxDownloadRate = 0;
         }
      }

      // Settings

      String encrypt = _frp_job.get_job().getFileEncryption();
      String compress = _frp_job.get_job().getFileCompression();

      // Inclusions and exclusions are comma-separated. StringTokenizer skips empty tokens but
      // keeps surrounding spaces, so "*.doc, *.txt" yields "*.doc" and " *.txt".
      List excludes = new ArrayList();
      List includes = new ArrayList();
      String inclusions = dir_pair.getItemsToInclude().trim();
      String exclusions = dir_pair.getItemsToExclude().trim();

      if (inclusions.length() > 0) {
         StringTokenizer st = new StringTokenizer(inclusions, ",");
         while (st.hasMoreTokens()) {
            includes.add(st.nextToken());
         }
      }

      if (exclusions.length() > 0) {
         StringTokenizer st = new StringTokenizer(exclusions, ",");
         while (st.hasMoreTokens()) {
            excludes.add(st.nextToken());
         }
      }

      String sync_type = _frp_job.get_job().getSyncType();

      // Read directories

      String remote_dir = null;
      String local_dir = null;
      String share1 = null;
      String share2 = null;
      boolean is_source_local = false;

      // Null shares become "" so that the checks below only need an emptiness test.
      share1 = dir_pair.getShare1();
      share2 = dir_pair.getShare2();

      if (share1 == null)
         share1 = "";

      if (share2 == null)
         share2 = "";

      // When side B connects, the local directory is Path2 and the source is remote. A local share
      // is resolved only on a Snap platform and is otherwise ignored. A remote share is always
      // resolved by RPC, so a share "data" resolving to "/shares/data" with path "docs" gives
      // "/shares/data/docs".
      if ("B".equalsIgnoreCase(_job_connection.getWhoConnects())) {

         local_dir = dir_pair.getPath2();

         if (!"".equals(share2) && Platform.isSnap()) {
            String sharex = Platform.get_snap().getDirPath(share2);
            if (sharex == null) {
               log.error("Invalid share specified in job " + share2);
               // A share that cannot be resolved fails this pair, so the caller skips the
               // remaining pairs.
               return false;
            }
            share2 = sharex;
            local_dir = share2 + '/' + local_dir;
         }

         remote_dir = dir_pair.getPath1();

         if (!"".equals(share1)) { // Resolve shares

            String sharex = getSnapSharePath(tcp_connection, share1);

            if (sharex == null) {
               log.error("Invalid share specified in job " + share1);
               return false;
            }
            share1 = sharex;
            remote_dir = share1 + '/' + remote_dir;
         }

         is_source_local = false;

      } else { // Local Source

         local_dir = dir_pair.getPath1();

         if (!"".equals(share1) && Platform.isSnap()) {
            String sharex = Platform.get_snap().getDirPath(share1);
            if (sharex == null) {
               log.error("Invalid share specified in job " + share1);
               return false;
            }
            share1 = sharex;
            local_dir = share1 + '/' + local_dir;
         }

         remote_dir = dir_pair.getPath2();

         if (!"".equals(share2)) { // Resolve shares

            String sharex = getSnapSharePath(tcp_connection, share2);

            if (sharex == null) {
               log.error("Invalid share specified in job " + share2);
               return false;
            }
            share2 = sharex;
            remote_dir = share2 + '/' + remote_dir;
         }

         is_source_local = true;
      }

      // Determine means of replication
      // 1. Regular
      // 2. Real-Time

      if (isRealtimeJob(_frp_job.getID(), tcp_connection2)) {
         // The resources are rebuilt with purge whenever any of them is missing, for example after
         // cancelRT deleted the local ones.
         if (localPub == null || localSub == null || remotePub == null
               || remoteSub == null) {
            establishRT(tcp_connection2, true);
         }

         // The events collected by run's settle wait become the session's starting workload.
         replication_session = new RealTimeReplication(log, _frp_job,
               tcp_connection, tcp_connection2, sync_type, is_source_local,
               local_dir, remote_dir, includes, excludes, "Y"
                     .equalsIgnoreCase(encrypt), "Y"
                     .equalsIgnoreCase(compress), channel_pct, maxUploadRate,
               maxDownloadRate, localSub, remoteSub, localPub, remotePub);

         ((RealTimeReplication) replication_session).setInitialEvents(
               remote_fs_events, local_fs_events);

      } else {
         replication_session = new Replication(log, _frp_job,
               tcp_connection, tcp_connection2, sync_type, is_source_local,
               local_dir, remote_dir, includes, excludes, "Y"
                     .equalsIgnoreCase(encrypt), "Y"
                     .equalsIgnoreCase(compress), channel_pct, maxUploadRate,
               maxDownloadRate);

         // If the job qualifies for realtime and both sides support it,
         // prepare the realtime resources for the session
         if (isRealtimeJobDef() && isRealtimeSupported(tcp_connection2, null)) {
            try {
               // A setup failure is only logged, and the directory walk runs without real-time
               // resources.
               establishRT(tcp_connection2, true);
               replication_session.setRealtimeResources(localSub, remoteSub,
                     localPub, remotePub);
            } catch (Exception e) {
               log.debug("", e);
               log
                     .error("Failed to prepare to REAL-TIME replication, reason: "
                           + e.toString());
            }
         }
      }

      // The numeric status is mapped to success by Replication.isSuccess. Status 10 also sets the
      // flag below.
      int status = replication_session.replicate();

      // Status 10 suppresses the e-mail alert for this run
      if (status == 10) {
         untraceReplication = true;
      } else {
         untraceReplication = false;
      }

      return Replication.isSuccess(status);
   }

   /**
    * Resolves a share on the remote side through the ResolveShare RPC over the replication
    * connection. Results are kept in _share_map, so later pairs and runs make no RPC for a share
    * already seen.
    */
   private String getSnapSharePath(TCPConnection tcp_connection,
         String share) throws RPCException, IOException,
         ClassNotFoundException {
      String path = null;
      path = (String) _share_map.get(share);
      if (path != null)
         return path; // share is already resolved

      RPCDriver rpc = new RPCDriver(tcp_connection);
      Map p = new HashMap();
      p.put("SHARE", share);
      Map r = rpc.callFunction("ResolveShare", p);
      rpc = null;

      path = (String) r.get("PATH");
      _share_map.put(share, path);

      return path;

   }

   /**
    * A thread that is no longer alive cannot run its finally block, so the cache entry is removed
    * here instead. A live thread removes it itself, while data deletion is started at once and
    * repeated in run's finally block.
    */
   private void stopJob(boolean delete_data) {
      _frp_job.setDeleteDataOnStop(delete_data);
      _frp_job.requestStop();
      String key = "job://" + _frp_job.getID();
      log.debug("Will stop job as soon as possible " + key);

      if (!this.isAlive()) {
         FRPRuntime.getCache(key, true);
      } else {
         if (_frp_job.isDeleteDataOnStop())
            deleteDataFiles(_frp_job.getID());
      }

   }

   /**
    * Static synchronized, so deletions for all jobs share the class lock with startJob. The job's
    * state file is removed along with its data directory.
    */
   private synchronized static void deleteDataFiles(String job_id) {
      // delete data files that can be deleted on stop
      FileUtils.delete_dir(FRPJob.getDataDir(job_id), false);
      File f = FRPRuntime.getJobStateFile(job_id);
      f.delete();
   }

   /**
    * A missing licence overrides any status with "Unlicensed" and no time. A positive next time is
    * formatted, for example "3:30 PM Today" when it falls today or the full date and time
    * otherwise. -1 means waiting on real-time changes, and 0 leaves the time empty.
    */
   private void sendStatus(String status, long next) {

      if (!AppInfo.getInstance().allowReplication()) {
         status = "Unlicensed";
         next = 0;
      }

      String next_time = "";
      if (next > 0) {
         synchronized (sdf_hh_mm) {
            if (_schedule.isToday(next)) {
               next_time = sdf_hh_mm.format(new Date(next)) + " Today";
            } else {
               next_time = sdf_mmm_dd_yy_hh_mm.format(new Date(next));
            }
         }
      }

      if (next == -1) {
         next_time = "Upon Real Time Changes";
      }

      StatusSender.addStatus(_frp_job.get_computerA().getComputerID(),
            _frp_job.get_computerB().getComputerID(), _frp_job.getID(), status,
            next_time);
   }

   /**
    * Interrupting the thread is turned into a stop that also deletes the job's data.
    */
   public void interrupt() {
      stopJob(true);
      super.interrupt();
   }

   /**
    * For each directory pair, it gets or creates the local subscriber and publisher, cached by job
    * id and raw local path, and starts them. It then creates new remote proxies on the connection
    * and starts them too. The pair paths are used without share prefixes, and purge is passed to
    * both subscribers' start calls.
    */
   private void establishRT(TCPConnection connection, boolean purge)
         throws Exception {
      // To begin RT, have to do these steps both locally and remotely
      // * Start and (create, if not yet created) local Subscriber
      // * Start and (create, if not yet created) local Publisher
      // * Start and (create, if not yet created) remote Subscriber
      // * Start and (create, if not yet created) remote Publisher

      DirectoryPair[] dir_pairs = _frp_job.get_job()
            .getDirectoryPair();

      for (int i = 0; i < dir_pairs.length; i++) {

         String remote_dir = null;
         String local_dir = null;
         boolean is_source_local = false;

         if ("B".equalsIgnoreCase(_job_connection.getWhoConnects())) {

            local_dir = dir_pairs[i].getPath2();
            remote_dir = dir_pairs[i].getPath1();
            is_source_local = false;
         } else { // Local Source
            local_dir = dir_pairs[i].getPath1();
            remote_dir = dir_pairs[i].getPath2();
            is_source_local = true;
         }

         // Local Subscriber
         String subscriberKey = "fsmon://subscriber/" + _frp_job.getID()
               + "_" + local_dir;
         localSub = (FileSystemEventSubscriber) FRPRuntime.getCache(
               subscriberKey, false);
         if (localSub == null) {
            localSub = new FileSystemEventSubscriber(_frp_job.getID(),
                  local_dir);
            FRPRuntime.putCache(subscriberKey, localSub);
         }
         localSub.start(purge);

         // Local Publisher
         String publisherKey = "fsmon://publisher/" + _frp_job.getID()
               + "_" + local_dir;
         localPub = (FileSystemEventPublisher) FRPRuntime.getCache(
               publisherKey, false);
         if (localPub == null) {
            localPub = new FileSystemEventPublisher(_frp_job.getID(),
                  local_dir);
            FRPRuntime.putCache(publisherKey, localPub);
         }
         localPub.start();

         // Remote Objects
         if (!connection.isConnected())
            connection.reconnect();
         remoteSub = new FileSystemEventSubscriberProxy(connection,
               _frp_job.getID(), remote_dir);
         remotePub = new FileSystemEventPublisherProxy(connection, _frp_job
               .getID(), remote_dir);
         remoteSub.start(purge);
         remotePub.start();

      }

   }

   /**
    * Real-time mode is allowed only when it is enabled locally and the remote capabilities report
    * s2s.realtime as true. The capabilities map is fetched with GetOSType when the caller passes
    * null, and when local support is off, no RPC is made.
    */
   public static boolean isRealtimeSupported(TCPConnection connection,
         Map capabilities) throws Exception {
      boolean localSupportsRT = false;
      boolean remoteSupportsRT = false;

      localSupportsRT = FRPRealTimeRuntime.isRealTimeReplEnabled();

      if (localSupportsRT) {
         if (capabilities == null) {
            Map rpcParams = new HashMap();
            if (!connection.isConnected())
               connection.reconnect();
            RPCDriver rpc = new RPCDriver(connection);
            capabilities = rpc.callFunction("GetOSType", rpcParams, true, -1);
         }
         Boolean realtime = (Boolean) capabilities.get("s2s.realtime");
         remoteSupportsRT = realtime.booleanValue();
      }

      boolean rtSupported = localSupportsRT && remoteSupportsRT;
      return rtSupported;
   }

   /**
    * Stops the local subscriber and publisher, ignoring any errors. With delete, it also removes
    * them from the cache and nulls the fields so establishRT builds new ones. The remote proxies
    * are stopped, and destroyed with delete, only while the connection reports connected.
    */
   private void cancelRT(TCPConnection connection, boolean delete) {
      log.debug("Canceling local realtime replication resources");

      try {
         localSub.stop();
      } catch (Exception ignore) {
      }
      try {
         localPub.stop();
      } catch (Exception ignore) {
      }

      if (delete) {
         if (localSub != null) {
            String subscriberKey = "fsmon://subscriber/"
                  + localSub.getJobID() + "_" + localSub.getRootDir();
            FRPRuntime.getCache(subscriberKey, true);
            localSub = null;
         }
         if (localPub != null) {
            String publisherKey = "fsmon://publisher/"
                  + localPub.getJobID() + "_" + localPub.getRootDir();
            FRPRuntime.getCache(publisherKey, true);
            localPub = null;
         }
      }

      if (connection == null || (connection != null && !connection.isConnected()))
         return;

      log.debug("Canceling remote realtime replication resources");

      try {
         remoteSub.stop();
      } catch (Exception ignore) {
      }
      try {
         remotePub.stop();
      } catch (Exception ignore) {
      }

      if (delete) {
         try {
            remoteSub.destroy();
         } catch (Exception ignore) {
         }
         try {
            remotePub.destroy();
         } catch (Exception ignore) {
         }
      }

   }

   /**
    * A job qualifies only with a repeating schedule whose interval is below the global maximum.
    * For example, a 15-minute interval under a 60-minute maximum qualifies.
    */
   private boolean isRealtimeJobDef() {
      long maxInterval = FRPGlobals.getInstance()
            .getRealtimeMaxJobInterval();
      return _schedule.isRepeat() && (_schedule.getInterval() < maxInterval);
   }

   /**
    * Filled by stopAllJobs the first time it needs a logger from its static context.
    */
   static Class jobLauncherClass;

   /**
    * Turns the checked ClassNotFoundException into an error, so callers need no try block.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Persists two values in the job run file, the next check time on the first line and the last
    * directory walk time on the second. Each save overwrites the whole file.
    */
   private class JobLauncherTimestamps {
      /**
       * This default applies until load or run replaces it.
       */
      private long _next_check_time = System.currentTimeMillis() + 30000; // 30
      // seconds
      // initially
      private long _last_dirwalk_time;

      /**
       * Load the next check time and last directory walk time from the job
       * run file
       */
      private void load() {
         File f = FRPRuntime.getJobRunFile(_frp_job.getID());

         BufferedReader reader = null;
         try {
            reader = new BufferedReader(new FileReader(f));
            // If the first line parses but the second does not, the next check time is still
            // updated, while the last walk time stays 0.
            _next_check_time = Long.parseLong(reader.readLine());
            _last_dirwalk_time = Long.parseLong(reader.readLine());
            log.debug("Next check time loaded: "
                  + new Date(_next_check_time));
         } catch (Exception e) {
            log.debug("Next Check Time not set yet " + e.getMessage());
         } finally {
            if (reader != null) {
               try {
                  reader.close();
                  reader = null;
               } catch (IOException ioe) {
                  ;
               }
            }
         }
      }

      /**
       * Save the next check time and last directory walk time to the job
       * run file
       */
      private void save() {
         File f = FRPRuntime.getJobRunFile(_frp_job.getID());

         BufferedWriter writer = null;
         try {
            // A failed save is only logged, and the in-memory values stay in use for this
            // launcher.
            writer = new BufferedWriter(new FileWriter(f));
            writer.write("" + _next_check_time + "\n");
            writer.write("" + _last_dirwalk_time + "\n");
            log.debug("Next check time saved: "
                  + new Date(_next_check_time));
         } catch (Exception e) {
            log.debug("Next check time could not be saved", e);
         } finally {
            if (writer != null) {
               try {
                  writer.close();
               } catch (IOException ioe) {
                  ;
               }
            }
         }

      }

      public long getNextCheckTime() {
         return _next_check_time;
      }

      public void setNextCheckTime(long next) {
         _next_check_time = next;
      }

      public long getLastDirwalkTime() {
         return _last_dirwalk_time;
      }

      public void setLastDirwalkTime(long last) {
         _last_dirwalk_time = last;
      }
   }

}
