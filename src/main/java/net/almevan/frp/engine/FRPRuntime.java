package net.almevan.frp.engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.configuration.Global;
import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.FiltersConfig;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobFilter;
import net.almevan.frp.config.model.JobFilters;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelExt;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.model.Param;
import net.almevan.frp.config.multicast.receiver.StatusSender;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.replication.JobLauncher;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.utils.JNITrackFactory;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.util.PropertySetter;
import net.almevan.util.UIDGenerator;

/**
 * This class is intended to provide services within the FRP application context.
 */
public class FRPRuntime {
   /**
    * The saved cookie value.
    */
   private static int _cookie = 0;

   /**
    * The local computer master
    */
   private static ComputerMaster _defaultCompMaster;
   
   /**
    * The runtime logging facility.
    */
   static Log log = Log.getLogFor(FRPRuntime.class);

   /**
    * The job completion state directory.
    */
   private static File _state_dir;

   /**
    * <code>TRUE</code> constant.
    */
   private static Boolean TRUE = new Boolean(true);

   /**
    * <code>FALSE</code> constant.
    */
   private static Boolean FALSE = new Boolean(false);

   /**
    * Contains a cached last read job configuration sequence.
    */
   static long _last_job_config_seq = -1;

   /**
    * Contains a cached list of jobs defined for the local computer.
    */
   static List _job_list = new ArrayList();

   /**
    * Contains the time of the last Model and ModelExt refresh.
    */
   private static long _last_model_refresh = 0;

   /**
    * An indication whether a data directory exists on the filesystem.
    */
   private static boolean _data_dir_initialized = false;

   /**
    * Contains a flag that if set causes the main loop to stop at the earliest opportunity.
    */
   private static volatile boolean stop_request = false;
   private static HashMap cache;

   private static boolean inited = false;

   /**
    * Static initializer.
	* <p>
	* Initializes JCE with the configured crypto algorithm.
    */
   static {
	   try {
		  // Requesting a cipher only checks that the configured algorithm is available. inited
		  // becomes true only when that succeeds, and a failure is logged rather than thrown, so
		  // class loading still completes.
		  Cipher.getInstance (FRPGlobals.getInstance().getCryptAlgo());
			  inited = true;
		  log.debug ("Using crypto "+FRPGlobals.getInstance().getCryptAlgo ());
	   } catch (Throwable t) {
		  log.error ("JCE provider could not be initialized: "+t.getMessage ());
	   }
	   // The cache is created whatever the crypto outcome, so the cache methods work even when
	   // inited is false.
	   if (cache == null) cache = new HashMap ();
   }

    /**
     * Contains the local computer index in the model.
     */
    private static int _local_computer_index = -1;

    /**
     * The job list before the last repopulation.
     */
    private static List _prev_job_id_list = new ArrayList();

    /**
     * Map of job IDs in the current job list, used to find deleted jobs.
     */
    private static Map _prev_map = new HashMap();

    /**
     * Put given cache entry into the subcache defined by the entry's key.
     * @param key is used for the purpose of obtaining the subcache name.
     * @param value is the value object to be cached.
     */
    public synchronized static void putCache (String key,Object value)
    {
        Map sub_cache = getSubCache (key);
        if (sub_cache == null) {
            cache.put(key.toUpperCase(), value);
        } else {
            sub_cache.put (key.toUpperCase(),value);
        }
    }

    public synchronized static Object getCache (String key,boolean remove) {
        Map sub_cache = getSubCache (key);
        if (sub_cache == null)
            return remove ? cache.remove (key.toUpperCase()) :
                            cache.get(key.toUpperCase());
        else
            return remove ? sub_cache.remove (key.toUpperCase()) :
                            sub_cache.get (key.toUpperCase());

    }

    /**
     * Obtain the subcache given the key.
     * @param key is used for the purpose of obtaining the subcache name.
     */
    private static synchronized Map getSubCache (String key) {
        String sub_key = getSubCacheKey(key);
        if (sub_key == null) return null;

        Map sub_cache = (Map) cache.get (sub_key);
        if (sub_cache == null) {
            sub_cache = new HashMap (); putCacheDirect (sub_key,sub_cache);
        }

        return sub_cache;
    }

    /**
     * Obtain snapshot of the copy of the subcache given the key.
     * @param sub_key is used for the purpose of obtaining the subcache name.
     */
    public static synchronized Map getSubCacheSnapshot (String sub_key) {

        // Returns a copy, so the caller can iterate it without holding the class lock. An unknown
        // subcache gives a new empty map, never null.
        Map sub_cache = (Map) cache.get (sub_key.toUpperCase());
        if (sub_cache != null) return new HashMap(sub_cache);
        else return new HashMap ();
    }

    /**
     * Extract the subcahce name given the cache entry key.
     * @param key is used for the purpose of obtaining the subcache name.
     */
    private static synchronized String getSubCacheKey (String key) {
        int pos = key.indexOf ("://");
        if (pos < 0) return null;
        return key.toUpperCase().substring (0,pos);
    }

    /**
     * Add the cache entry given the subcache key and the subcache.
     * @param sub_key is the subcache name.
     * @param sub_cache is the subcache instance.
     */
    private static synchronized void putCacheDirect (String sub_key,
                                                     Map sub_cache) {
        cache.put (sub_key,sub_cache);
    }

    /**
     * Clear the entire cache.
     */
    public static synchronized void clearCache () {
        // Also drops every subcache, not just their entries.
        cache.clear();
    }

    /**
     * Clear given subcache by subcache name.
     * @param sub_key is the name of the subcache to be cleared.
     */
    public static synchronized void clearSubCache (String sub_key) {
        Map sub_cache = (Map) cache.get (sub_key.toUpperCase());
        // The subcache stays registered and is only emptied.
        if (sub_cache != null) sub_cache.clear ();
    }

   /**
    * Indicate whether a stop loop request is pending.
    * 
    * @return <code>true</code> if a stop loop request is pending.
    */
   public static boolean isStopRequestPending() {
     return stop_request;
   }

   /**
    * Indicate to the <code>FRPMainLoop</code> thread to cause it gracefully exit the main loop.
    */
   public static synchronized void requestStop() {
     stop_request = true;
   }

   public static synchronized void clearStop() {
     stop_request = false;
   }

    /**
     * Return the local computer definition.
     * 
     * @return the computer object matching the local host name, or the
     *         default local computer definition if it can not be resolved.
     */
   public synchronized static ComputerMaster getLocalComputerMaster () {
	  ConfigurationFactory conf_factory = ConfigurationFactory.getInstance ();
	  Configuration local_config = conf_factory.getConfiguration ();
	  Global local_properties = local_config.getGlobal ();
	  String _local_hostname = local_properties.getHostname ();
	  local_properties.getLAN_ID ();
      String _local_key = _local_hostname;

      ModelFactory model_factory = ModelFactory.getInstance (false);
        // The Model may be unavailable.
      if (model_factory == null) return getDefaultLocalComputerMaster();

      Model model = model_factory.getModel ();
      LanMaster lan_master = model.getLanMaster ();
      boolean local_computer_found = false;

      ComputerMaster computer_master = null;

      // A previously found index is tried first and re-checked against the host name, because the
      // model may have changed since it was cached.
      if (_local_computer_index > 0) {
          try {
              computer_master =
               lan_master.getComputerMaster (_local_computer_index);
               
               String key = computer_master.getHostName();
               
              local_computer_found =
               _local_key.equalsIgnoreCase (key);
          }
          catch (IndexOutOfBoundsException exception) {
              // This exception is thrown if the configuration changed
              // and the number of nodes went down, and as a result there
              // are fewer nodes than index _local_computer_index.
              _local_computer_index = -1;
              local_computer_found = false;
          }
      }

      // Otherwise a linear scan runs and remembers the matching position for the next call.
      if (!local_computer_found) {

          Enumeration enumeration = lan_master.enumerateComputerMaster ();

          int i = 0;
          while (enumeration.hasMoreElements ()) {
              computer_master =
               (ComputerMaster) enumeration.nextElement ();

              String key = computer_master.getHostName();

              local_computer_found =
               _local_key.equalsIgnoreCase (key);
              if (local_computer_found) {
                _local_computer_index = i;
                  break;
              }
              i ++;
          }
      }

	  // Host names are compared without regard to case. When no entry matches, the synthesized
	  // default definition is returned instead.
	  return local_computer_found ? computer_master :
                                    getDefaultLocalComputerMaster();
   }

   /**
    * Obtain the default local computer master definition, built from the
    * local host name and one adapter per local address.
    * 
    * @return the default local computer master definition
    */
    private synchronized static
     ComputerMaster getDefaultLocalComputerMaster () {
        // Built once per process and cached. Its computer ID is a freshly generated UID, so it
        // differs between runs.
        if (_defaultCompMaster == null) {
            _defaultCompMaster = new ComputerMaster ();

           _defaultCompMaster = new ComputerMaster ();
           _defaultCompMaster.setHostName (Configurator.getInstance()
                                                     .getHostName());
           _defaultCompMaster.setLanID ("_NONE_");
           _defaultCompMaster.setLicense("");
            _defaultCompMaster.setVersion (FRPGlobals.getInstance().getVersion());
           _defaultCompMaster.setComputerID (new UIDGenerator().generateUIDFor (ComputerMaster.class.getName()));
           _defaultCompMaster.setPasswordProtected (false);

           List addrs = Utils.getLocalAddresses ();
           Iterator i = addrs.iterator ();
           while (i.hasNext ()) {
              InetAddress inet = (InetAddress) i.next ();
              
              String hostName = inet.getHostName ();
              // Skips addresses whose host name contains ':', that is, addresses that did not
              // resolve to a name and have an IPv6 textual form.
              if (hostName.indexOf (":") != -1) continue;
              
              CompAdapterDtl compAdapterDtl = new CompAdapterDtl ();
              _defaultCompMaster.addCompAdapterDtl (compAdapterDtl);
              
              compAdapterDtl.setLanID (_defaultCompMaster.getLanID());
              compAdapterDtl.setComputerID (_defaultCompMaster.getComputerID());
              compAdapterDtl.setIPAddress (inet.getHostAddress());
              compAdapterDtl.setPort (FRPGlobals.getInstance().getDefaultS2SPort());
              
              compAdapterDtl.setAdapterNum (_defaultCompMaster.getCompAdapterDtl().length + 1);
           }
        }
        return _defaultCompMaster;
   }

   /**
    * Refresh the Model record and the configuration if the last refresh is
    * older than one minute.
    */
    public synchronized static boolean refresh_model ()
    {
        long now = System.currentTimeMillis();
        // Refreshes at most once per 60000 ms. For example, after a refresh at t=1,000,000, calls
        // up to t=1,060,000 return false.
        if (_last_model_refresh + 60000 < now) {
            ModelFactory model_factory = ModelFactory.getInstance (false);
                // The Model may be unavailable.
            if (model_factory == null)
                    return false;
            model_factory.refresh();

            ConfigurationFactory.getInstance().refresh ();

            // The timestamp is recorded only after a refresh. When the model is unavailable, the
            // next call tries again immediately.
            _last_model_refresh = now;
            
            return true;
        }
        return false;
    }

    /**
     * Load all uncompleted jobs defined at the local computer and returns them
     * as <code>FRPJob</code> instances in a list.
     * 
     * @param local_computer the local computer master definition: use the <code>
     *        getComputerMaster</code> method to find it in the Model.
     * @return A list of <code>FRPJob</code> instances.
     */
    public synchronized static List getJobs (ComputerMaster local_computer) {
        ModelFactory model_factory = ModelFactory.getInstance (false);
        Model model = model_factory.getModel ();
        ModelExt modelExt = model_factory.getModelExt ();
        long seq = model.getSequence();

        // The job list is rebuilt only when the model sequence changes. Setting the sequence to -1
        // (resetConfigSequence) forces a rebuild on the next call, because real sequences are
        // compared against it.
        if (seq != _last_job_config_seq) {
            // The old list must be kept before it is replaced, because stopDeletedJobs compares it
            // against the new one.
            _prev_job_id_list = _job_list;
            _job_list = new ArrayList();
            repopulateJobs (_job_list,model,modelExt,local_computer);
            _last_job_config_seq = seq;
            stopDeletedJobs (_prev_job_id_list,_job_list);
        }
        
        // Returns the cached list instance itself, so every caller between rebuilds shares the
        // same object.
        return _job_list;
    }

   /**
    * Applies the previous list of Jobs to the current list via a Map and stop
    * the job if it does not appear in the new Job list.
    * @param prev_job_id_list the previous list
    * @param job_list the current list
    */
    private static synchronized void stopDeletedJobs (
     List prev_job_id_list,
     List job_list) {

        // Use a Map to compare the two lists.
        _prev_map.clear();

        // Jobs are matched by ID, not by object identity. A job whose ID survives a rebuild is not
        // stopped, even though a new FRPJob replaces it.
        Iterator i = job_list.iterator();
        while (i.hasNext()) {
            FRPJob j = (FRPJob) i.next();
            _prev_map.put (j.getID(),Boolean.TRUE);
        }

        Iterator prevIterator = prev_job_id_list.iterator();
        while (prevIterator.hasNext()) {
            FRPJob frp_job = (FRPJob) prevIterator.next();
            log.debug ("PREV JOB: "+frp_job.hashCode()+", "+frp_job.getID());

            Boolean in_prev_map = (Boolean) _prev_map.get (frp_job.getID());

            if (TRUE.equals (in_prev_map)) continue;

            log.debug ("Deleted job "+frp_job.getID());

            JobLauncher.
             stopJob (frp_job,true);
        }
    }

   /**
    * Repopulates the list of Job instances.
    * 
    * @param job_list
    * @param model
    * @param modelExt
    * @param local_computer
    */
    private synchronized static void repopulateJobs (
     List job_list,
     Model model,
     ModelExt modelExt,
     ComputerMaster local_computer) {
        String local_key = local_computer.getLanID() + '.' +
         local_computer.getComputerID();


        Enumeration connections = model.enumerateConnection ();

        while (connections.hasMoreElements()) {
            Connection connection = (Connection) connections.nextElement();

            Job[] jobs = connection.getJob ();

            if (jobs.length > 0) {
                String keyA =
                connection.getLan1ID () + '.' + connection.getComputerAID ();
                String keyB =
                connection.getLan2ID() + '.' + connection.getComputerBID();
                    ComputerMaster computerA = null;
                    ComputerMaster computerB = null;
                String key;
                // Only the side named by getWhoConnects runs the connection's jobs: "B" in any
                // case selects computer B, anything else selects A. The local computer object
                // stands in for that side, and the other side is looked up in the model.
                if ("B".equalsIgnoreCase (connection.getWhoConnects ())) {
                    key = keyB;
                        computerB = local_computer;
                } else {
                    key = keyA;
                        computerA = local_computer;
                }

                // Keys have the form "lanID.computerID" and are compared without regard to case.
                if (key.equalsIgnoreCase (local_key)) {
                        if (computerA == null)
                            computerA = findComputerMaster (model,keyA);
                        if (computerB == null)
                            computerB = findComputerMaster (model,keyB);

                    for (int i = 0; i < jobs.length; i ++) {
                            // Only jobs flagged "Y", in any case, are considered.
                            if ("Y".equalsIgnoreCase (jobs[i].getJobActive())) {
                                List filters = getFilters (modelExt,jobs [i].getJobID());
                                FRPJob frp_job = new FRPJob (jobs [i],
                                                             connection,
                                     						 computerA,
                                     						 computerB,
                                     						 filters);
                                // A job marked dontRun still has its stored status reported.
                                // Unless that status is "COMPLETED", its state file is deleted and
                                // the job is queued again. A missing or unreadable file gives "",
                                // and an empty file gives null; neither counts as completed.
                                if (frp_job.dontRun() == false) job_list.add (frp_job);
                                else {
                                    String completion_status =
                                     getJobCompletionStatus (frp_job.getID());
                                    StatusSender.addStatus
                                     (computerA.getComputerID(),
                                      computerB.getComputerID(),frp_job.getID(),
                                      completion_status,"");
                                    if (!"COMPLETED".equalsIgnoreCase
                                     (completion_status)) {
                                        getJobStateFile (frp_job.getID())
                                         .delete();
                                        job_list.add (frp_job);
                                    }
                                 }
                         }
                    }
                }
            }
        }
    }

    private static List getFilters (ModelExt modelExt,String jobID) {
        List filters = new ArrayList ();
        if (modelExt == null) return filters;
        List filterDefs = new ArrayList ();

        // First look for root filters
        try {
            JobFilter[] rootFilters = modelExt.getFiltersConfig ()
             .getRootFilters ().getJobFilter ();
            filterDefs.addAll (Arrays.asList (rootFilters));
        }
        catch (NullPointerException npe) { }

        // Then look for filters tied to specific jobs
        try {
            FiltersConfig filtersConfig = modelExt.getFiltersConfig ();
            int count = filtersConfig.getJobFiltersCount ();
            for (int i = 0; i < count; i ++) {
                JobFilters jobFilters = filtersConfig.getJobFilters (i);
                if (jobFilters.getJobId ().equals (jobID)) {
                    filterDefs.addAll (Arrays.asList(jobFilters.getJobFilter ()));
                }
            }
        }
        catch (NullPointerException npe) { }

        // Now make sure each filter definition is valid
        // and add it to the list of filters
        for (int i = 0; i < filterDefs.size (); i++) {
            JobFilter jobFilter = null;
            // One bad definition is logged and skipped, and the remaining filters are still used.
            try {
                jobFilter = (JobFilter) filterDefs.get (i);
                FileFilter filter = makeFileFilter (jobFilter);
                filters.add (filter);
            }
            catch (Throwable t) {
                log.error (new StringBuffer()
                             .append ("Invalid Job Filter definition: ")
                             .append (jobFilter.getName ()).toString()
                          );
            }
        }

        return filters;
    }

    /**
     * Creates a FileFilter from a JobFilter definition
     * @param filterDef a definition of a file filter
     * @return the configured file filter
     */
    private static FileFilter makeFileFilter (JobFilter filterDef) {
        String clazz = filterDef.getClazz ();
        Object filterObj = null;
        try {
            // The class must have an accessible no-argument constructor and implement
            // java.io.FileFilter. Otherwise an IllegalArgumentException is thrown.
            Class classObj = Class.forName (clazz);
            filterObj = classObj.newInstance ();
        }
        catch (Exception e) {
            throw new IllegalArgumentException (
             new StringBuffer ().append ("Could not instantiate class [")
              .append(clazz).append("]: ").append(e.getMessage()).toString()
             );
        }
        if (!(filterObj instanceof FileFilter)) {
            throw new IllegalArgumentException (
             new StringBuffer ().append ("class [")
              .append(clazz).append("] is not a valid FileFilter").toString()
             );
        }
        // Each parameter is applied as a named bean property, in definition order.
        for (int i = 0; i < filterDef.getParamCount (); i++) {
            Param param = filterDef.getParam (i);
            String paramName = param.getName ();
            String paramValue = param.getValue ();
            PropertySetter ps = new PropertySetter (filterObj);
            ps.setProperty (paramName,paramValue);
        }

        return (FileFilter) filterObj;
    }

    public synchronized static String getJobCompletionStatus (String job_id) {
        String retVal = "";
        File f = getJobStateFile (job_id);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader (new FileReader (f));
            // Only the first line of the state file is the status. A missing file leaves "", and
            // an empty file yields null.
            retVal = reader.readLine ();
        } catch (Exception e) {
            log.debug ("",e);
        } finally {
            if (reader != null) {
                try { reader.close();
                      reader = null; } catch (IOException e) { }
             }}
         return retVal;
     }

    private synchronized static ComputerMaster
     findComputerMaster (Model model,String lanID_computerID_key) {
        LanMaster lan_master = model.getLanMaster();
        Enumeration enumeration = lan_master.enumerateComputerMaster ();
        int i = 0;
        while (enumeration.hasMoreElements ()) {
            ComputerMaster computer_master = (ComputerMaster)
             enumeration.nextElement ();
            String key = computer_master.getLanID () + '.' +
             computer_master.getComputerID();
            // Case-insensitive match on "lanID.computerID". Returns null when no computer matches.
            if (lanID_computerID_key.equalsIgnoreCase (key)) {
                return computer_master;
            }
            i ++;
        }
        return null;
    }

    /**
     * Get the run-time data directory.
     * 
     * @return the data directory.
     */
   public synchronized static String getDataDir () {
	   // Relative to the working directory, and created if missing.
	   File f = new File ("./data");
       if (!f.exists ()) f.mkdirs ();
       _data_dir_initialized = true;
       return "./data";
   }
 
   /**
    * Get the Job state file of specified job.
    * 
    * @param job_id
    * @return the state file of the job
    */
   public synchronized static File getJobStateFile (String job_id) {
       if (_state_dir == null) {
           // Resolved against the working directory as ./etc/state, and created once per process
           // if absent. Each job's state file is named by its job ID.
           _state_dir = new File (".","/etc/state/");
           if (!_state_dir.exists()) {
               _state_dir.mkdirs ();
               log.debug ("Created directory "+_state_dir.getAbsolutePath());
           }
       }

       return new File (_state_dir,job_id);
   }

   /**
    * Get a run file name of specified job.
    */
   public synchronized static File getJobRunFile (String job_id) {
       if (_state_dir == null) {
           _state_dir = new File (".","/etc/state/");
           if (!_state_dir.exists()) {
               _state_dir.mkdirs ();
               log.debug ("Created directory "+_state_dir.getAbsolutePath());
           }
       }

       // The run file sits next to the state file, as the job ID plus ".run".
       return new File (_state_dir,job_id + ".run");
   }

   public synchronized static Iterator getCacheIterator (String key) {
      // Iterates the live subcache values, not a copy. A missing subcache gives null and, unlike
      // getCache, none is created. A key without "://" looks up the null key, which putCache never
      // stores, so it yields null.
      Map map = (Map) cache.get (getSubCacheKey(key));
      return map != null ? map.values().iterator() : null;
   }

   public static String getHostname () {
       ConfigurationFactory cf = ConfigurationFactory.getInstance ();
       Configuration conf = cf.getConfiguration ();
       String host_name = conf.getGlobal ().getHostname ();
       return host_name;
   }

   public static String getLanID () {
       ConfigurationFactory cf = ConfigurationFactory.getInstance ();
       Configuration conf = cf.getConfiguration ();
       String lan_id = conf.getGlobal ().getLAN_ID ();
       return lan_id;
   }

   public static boolean isInited () {
      return inited;
   }

   public static synchronized void resetConfigSequence () {
       _last_job_config_seq = -1;
   }

    /**
     * Ping the server at given addresses.
     * A successful GetShares call indicates that the server responded.
     */
   public static boolean pingServer (AddressPort[] address_ports,
                                     String enc_password) {
       
       boolean retVal = false;
       TCPConnection tcp_conn = null;
       
       try {
           tcp_conn = new TCPConnection (address_ports,
            enc_password,true);
           RPCDriver rpc = new RPCDriver (tcp_conn);
           Map rpc_params = new HashMap ();
           Map result = rpc.callFunction ("GetShares",
                                           rpc_params);
           rpc.close ();
           // rpc.close has already closed the connection. Nulling it here keeps the finally block
           // from closing it a second time.
           tcp_conn = null; /* done "closing" tcpconn thru rpc, so don't want it closed again */

           String[] shares = (String[]) result.get ("SHARES");

           // Success means only that GetShares returned without an exception. The content of the
           // reply is not checked.
           retVal = true;

       } catch (Exception e) {
        log.warn (e.toString());
          // The finally block still runs after this return, closing a connection that failed
          // before rpc.close.
          return retVal;
       } finally {
           if (tcp_conn != null) tcp_conn.close();
       }

       return retVal;
   }

   public static boolean pingServer (String ip,int portInt,
                                     String enc_password) {
     boolean retVal = false;

     AddressPort[] address_ports = { new AddressPort (ip,portInt) };
     retVal = pingServer (address_ports,enc_password);

     return retVal;
   }

  public synchronized static ComputerMaster getComputerMaster (String lanID,
                                                               String compID) {
    String search_key = lanID + '.' + compID;

    Model model = ModelFactory.getInstance ().getModel ();
    LanMaster lan_master = model.getLanMaster ();

    ComputerMaster computer_master = null;

    Enumeration enumeration;
    enumeration = lan_master.enumerateComputerMaster ();
    int i = 0;
    while (enumeration.hasMoreElements ()) {
        ComputerMaster comp_mast = (ComputerMaster) enumeration.nextElement ();
        String key = comp_mast.getLanID () + '.' + comp_mast.getComputerID();

        // Unlike findComputerMaster, this match is case-sensitive. Returns null when nothing
        // matches.
        if (key.equals (search_key)) {
            computer_master = comp_mast;
            break;
        }
        i ++;
    }

    return computer_master;
  }

  /**
   * Create the locally cached "job completed" file.
   * 
   * @param job_id
   * @param completion_status
   */
  public synchronized static void createJobStateFile (String job_id,
                                          String completion_status) {
       File f = getJobStateFile (job_id);
        BufferedWriter writer = null;
        try {
   			writer = new BufferedWriter (new FileWriter (f));
            // Overwrites any previous status with a single line. Write errors are logged at debug
            // level only.
            writer.write (completion_status + '\n');
        } catch (Exception e) {
   log.debug ("",e);
        } finally {
   if (writer != null) { try { writer.close(); } catch (IOException e) { } }
        }
  }

  public synchronized static boolean getHasJobs (String computerID) {
      // The computer ID is expected as "lanID~compID". Without a '~', nextToken throws
      // NoSuchElementException.
      StringTokenizer stringTokenizer = new StringTokenizer (computerID,"~");
      String lanID = stringTokenizer.nextToken ();
      String compID = stringTokenizer.nextToken ();

      Connection[] connections = ModelFactory.getInstance ()
       .getModel().getConnection ();

      for (int i = 0; i < connections.length; i++) {
          Connection connection = connections[i];

          // True if the computer is either end of any connection, whether or not that connection
          // has jobs. The comparison is case-sensitive.
          if (connection.getLan1ID ().equals(lanID) &&
              connection.getComputerAID ().equals(compID))
            return true;
          else if (connection.getLan2ID ().equals(lanID) &&
                   connection.getComputerBID ().equals(compID))
            return true;
      }

      return false;
  }

  public static void runGC () {
  }

  /**
   * Store the cookie value.
   * @param cookie
   */
   public synchronized static void setCookie (int cookie)
    {
        _cookie = cookie;
    }

  /**
   * Obtain a currently saved cookie.
   * @return cookie
   */
   public static int getCookie ()
    {
        return _cookie;
    }

    /**
     * @return Failed feature name if Safe Mode Recovery option set and one of
     * the features failed ("ACL", "POSIX",...)
     */
    public static String getFailedFeature ()
    {
        JNITrackFactory trackFactory = JNITrackFactory.getInstance ();
        String failedFeature = null;
        // Failed features are reported only when safe mode recovery is enabled; otherwise the
        // result is always null.
        if (FRPGlobals.getInstance ().isSafeModeRecovery ()) {
             failedFeature = trackFactory.getFailedFeature ();
        }

        return failedFeature;
    }

    /**
     * @return <code>true</code> if ACL-transfer option was enabled and
     * supporting native library (Windows or Posix) loaded.
     * Returns <code>false</code> if ACL_transfer disabled or native
     * library loading failed or if ACL feature is blocked
     * via Safe Recovery Mode support. 
     */
    public static boolean isAclTranferEnabled ()
    {
        String failedFeature = getFailedFeature ();

        if (failedFeature != null && failedFeature.equals ("ACL")) {
            return false;
        }

        boolean optionEnabled = FRPGlobals.getInstance ().isAclOptionEnabled ();
        // Either the POSIX or the Windows ACL library is enough.
        boolean nativeLoaded = NativeLibLoader.isPosixLibLoaded () ||
         						NativeLibLoader.isWinAclLibLoaded ();

        return optionEnabled && nativeLoaded;
    }

    /**
     * @return <code>true</code> if Link-transfer option was enabled and
     * supporting native library (Posix) loaded.
     * Returns <code>false</code> if Link_transfer disabled or native
     * library loading failed or if Link feature is blocked
     * via Safe Recovery Mode support.
     */
    public static boolean isLinkTranferEnabled ()
    {
         String failedFeature = getFailedFeature ();

         if (failedFeature != null && failedFeature.equals ("POSIX")) {
             return false;
         }

         boolean optionEnabled = FRPGlobals.getInstance ().isLinkOptionEnabled ();
         // Link transfer needs the POSIX library, and it is blocked when the failed feature is
         // "POSIX".
         boolean nativeLoaded = NativeLibLoader.isPosixLibLoaded ();

         return optionEnabled && nativeLoaded;
    }

    /**
     * @return <code>true</code> if XAttr processing is NOT disabled by
     * Safe Recovery Mode support.
     */
    public static boolean isXAttrEnabled ()
    {
        String failedFeature = getFailedFeature ();

        if (failedFeature != null && failedFeature.equals ("XATTR")) {
            return false;
        }

        return true;
    }

    public static void adaptOldConfig ()
    {
        Configurator configurator = Configurator.getInstance ();

        // Correct lanID from the configurator
        String correctLanID = configurator.getLanID ();

        // Replace lanID in the model with correct one (if neccessary)
        Model model = ModelFactory.getInstance ().getModel ();
        LanMaster lanMaster = model.getLanMaster ();
        
        String oldLanID = lanMaster.getLanID ();
        if (!correctLanID.equals (oldLanID)) {
            log.debug ("Start to migrate to the new group");
            // First increase Sequence
            long seq = model.getSequence ();
            // The sequence is bumped so that getJobs sees a new value and rebuilds its job list
            // against the renamed LAN.
            model.setSequence (++seq);

            // Replace lanID and lanName in model
            lanMaster.setLanID (correctLanID);
            // The LAN name is the new ID in lower case.
            lanMaster.setLanName (correctLanID.toLowerCase ());

            // Replace all lanIDs in model config
            ComputerMaster[] computerMasters = lanMaster.getComputerMaster ();
            for (int i = 0; i < computerMasters.length; i++) {
                ComputerMaster computerMaster = computerMasters[i];
                // Only entries that still carry the old LAN ID are rewritten; entries belonging to
                // other LANs are left alone.
                if (computerMaster.getLanID ().equals (oldLanID)) {
                    computerMaster.setLanID (correctLanID);
                }
                
                CompAdapterDtl[] adapters = computerMaster.getCompAdapterDtl ();
                for (int j = 0; j < adapters.length; j++) {
                    CompAdapterDtl adapter = adapters[j];
                    
                    if (adapter.getLanID ().equals (oldLanID)) {
                        adapter.setLanID (correctLanID);
                    }
                }
            }

            Connection[] connections = model.getConnection ();
            for (int i = 0; i < connections.length; i++) {
                Connection connection = connections[i];

                if (connection.getLan1ID ().equals (oldLanID)) {
                    connection.setLan1ID (correctLanID);
                }
                if (connection.getLan2ID ().equals (oldLanID)) {
                    connection.setLan2ID (correctLanID);
                }
            }
        }

        // Replace lanID in the configuration with correct one (if necessary)
        Configuration configuration = ConfigurationFactory.getInstance ()
         .getConfiguration ();
        
        oldLanID = configuration.getGlobal ().getLAN_ID ();
        // The configuration is saved only when its own LAN ID differs, independently of the model
        // check above.
        if (!correctLanID.equals (oldLanID)) {
            configuration.getGlobal ().setLAN_ID (correctLanID);
            ConfigurationFactory.getInstance().save();
        }
    }
}
