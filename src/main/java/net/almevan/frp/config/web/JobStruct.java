package net.almevan.frp.config.web;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;
import net.almevan.util.DateHolder;
import net.almevan.util.UIDGenerator;

/**
 * Form-side holder for one replication job. All form values are kept as strings, and save() turns
 * them into model objects. Source and destination servers are identified by keys of the form
 * "lanID~computerID".
 */
public class JobStruct {

	
	private Log log = Log.getLogFor(getClass());
	
	/**
	 * Holds String[2] entries of server key and host name, filled by the constructor.
	 */
	private List serversList = null;
	private List srcSharePntList = null;
	private List dstSharePntList = null;
	
	private String src_server_key = "";
	private String dst_server_key = "";
	private String src_share_key = "";
	private String dst_share_key = "";
	
	private String src_sourcepath = "";
	private String dst_sourcepath = "";
	private String src_password = "";
	private String dst_password = "";
	private String job_active = "";
	private String job_type = "";
	private String job_key = "";
	private String job_name = "";
	private String job_freq_type = "";
	
	private String job_start_month="";
	private String job_start_day="";
	private String job_start_year="";

	private String job_start_hour="";
	private String job_start_min="";
	private String job_start_ampm="";
	
	private String job_run_exception="";
	private String job_except_start_hour="";
	private String job_except_start_min="";
	private String job_except_start_ampm="";
	
	private String job_except_end_hour="";
	private String job_except_end_min="";
	private String job_except_end_ampm="";
	
	private String job_except_duration_hour="";
	private String job_except_duration_min="";
	private String job_except_duration_ampm="";
	
	/**
	 * Stays null until set, and save() requires it to be set.
	 */
	private Map job_run_on=null;

	private String job_repeat_freq="";
	private String job_repeat_hourmin="";
	
	private String replication_initiator="";
	private String file_compression="";
	private String file_encryption="";
	private String use_bandwidth_throttling="";
	private String bandwidth_throttling="";
	
	private String max_upload_rate = "";
	private String max_download_rate = "";
	
	private String items_to_include = "";
	private String items_to_exclude = "";
	private String connectionIP = "";
	private String connectionPort = "";
	private String connectionID = "";
	
	private boolean srcServerPwdProtected = false;
	private boolean dstServerPwdProtected = false;
	
	
	public static final String EDIT_MODE = "EDIT_MODE";
	public static final String ADD_MODE = "ADD_MODE";
	/**
	 * New instances start in edit mode. No code here switches to ADD_MODE; that is left to callers
	 * through setMode.
	 */
	private String mode = EDIT_MODE;
	/**
	 * Only stored and reported here. save() does not check it.
	 */
	private boolean scheduleVerified = false;
	
	/**
	 * Fills the server choices from the model. Each entry is a String[2] holding the server key
	 * and the host name. Computers with an empty LAN ID are left out, and a null LAN ID throws
	 * NullPointerException. The share point lists start empty.
	 */
	public JobStruct() {
		serversList = new ArrayList();
		srcSharePntList = new ArrayList();
		dstSharePntList = new ArrayList();
		ModelFactory modelFactory = ModelFactory.getInstance();
		LanMaster lanMaster = modelFactory.getModel().getLanMaster();
		ComputerMaster computerMaster[] = lanMaster.getComputerMaster();
		for(int i=0; i<computerMaster.length; i++) {
			String lanID = computerMaster[i].getLanID();
			if(!lanID.equalsIgnoreCase("")) {
				// server key has the form "lanID~computerID"
				String[] frp        = new String[2];
				frp[0] = lanID + "~" + computerMaster[i].getComputerID();
				frp[1] = computerMaster[i].getHostName();
				serversList.add(frp);
			}
		}
	}
	/**
	 * Returns the dst_password.
	 * @return String
	 */
	public String getDst_password() {
		return dst_password;
	}

	/**
	 * Returns the dst_server_key.
	 * @return String
	 */
	public String getDst_server_key() {
		return dst_server_key;
	}

	/**
	 * Returns the dst_share_key.
	 * @return String
	 */
	public String getDst_share_key() {
		return dst_share_key;
	}

	/**
	 * Returns the dst_sourcepath.
	 * @return String
	 */
	public String getDst_sourcepath() {
		return dst_sourcepath;
	}

	/**
	 * Returns the job_active.
	 * @return String
	 */
	public String getJob_active() {
		return job_active;
	}

	/**
	 * Returns the job_key.
	 * @return String
	 */
	public String getJob_key() {
		return job_key;
	}

	/**
	 * Returns the job_name.
	 * @return String
	 */
	public String getJob_name() {
		return job_name;
	}

	/**
	 * Returns the job_type.
	 * @return String
	 */
	public String getJob_type() {
		return job_type;
	}

	/**
	 * Returns the src_password.
	 * @return String
	 */
	public String getSrc_password() {
		return src_password;
	}

	/**
	 * Returns the src_server_key.
	 * @return String
	 */
	public String getSrc_server_key() {
		return src_server_key;
	}

	/**
	 * Returns the src_share_key.
	 * @return String
	 */
	public String getSrc_share_key() {
		return src_share_key;
	}

	/**
	 * Returns the src_sourcepath.
	 * @return String
	 */
	public String getSrc_sourcepath() {
		return src_sourcepath;
	}

	/**
	 * Sets the dst_password.
	 * @param dst_password The dst_password to set
	 */
	public void setDst_password(String dst_password) {
		this.dst_password = dst_password;
	}

	/**
	 * Sets the dst_server_key.
	 * @param dst_server_key The dst_server_key to set
	 */
	public void setDst_server_key(String dst_server_key) {
		this.dst_server_key = dst_server_key;
	}

	/**
	 * Sets the dst_share_key.
	 * @param dst_share_key The dst_share_key to set
	 */
	public void setDst_share_key(String dst_share_key) {
		this.dst_share_key = dst_share_key;
	}

	/**
	 * Sets the dst_sourcepath.
	 * @param dst_sourcepath The dst_sourcepath to set
	 */
	public void setDst_sourcepath(String dst_sourcepath) {
		// The path is trimmed before storing, so a null argument throws NullPointerException.
		this.dst_sourcepath = dst_sourcepath.trim();
	}

	/**
	 * Sets the job_active.
	 * @param job_active The job_active to set
	 */
	public void setJob_active(String job_active) {
		this.job_active = job_active;
	}

	/**
	 * Sets the job_key.
	 * @param job_key The job_key to set
	 */
	public void setJob_key(String job_key) {
		this.job_key = job_key;
	}

	/**
	 * Sets the job_name.
	 * @param job_name The job_name to set
	 */
	public void setJob_name(String job_name) {
		this.job_name = job_name;
	}

	/**
	 * Sets the job_type.
	 * @param job_type The job_type to set
	 */
	public void setJob_type(String job_type) {
		this.job_type = job_type;
	}

	/**
	 * Sets the src_password.
	 * @param src_password The src_password to set
	 */
	public void setSrc_password(String src_password) {
		this.src_password = src_password;
	}

	/**
	 * Sets the src_server_key.
	 * @param src_server_key The src_server_key to set
	 */
	public void setSrc_server_key(String src_server_key) {
		this.src_server_key = src_server_key;
	}

	/**
	 * Sets the src_share_key.
	 * @param src_share_key The src_share_key to set
	 */
	public void setSrc_share_key(String src_share_key) {
		this.src_share_key = src_share_key;
	}

	/**
	 * Sets the src_sourcepath.
	 * @param src_sourcepath The src_sourcepath to set
	 */
	public void setSrc_sourcepath(String src_sourcepath) {
		// The path is trimmed before storing, so a null argument throws NullPointerException.
		this.src_sourcepath = src_sourcepath.trim();
	}

	/**
	 * Returns the dstSharePntList.
	 * @return List
	 */
	public List getDstSharePntList() {
		return dstSharePntList;
	}

	/**
	 * Returns the serversList.
	 * @return List
	 */
	public List getServersList() {
		return serversList;
	}

	/**
	 * Returns the srcSharePntList.
	 * @return List
	 */
	public List getSrcSharePntList() {
		return srcSharePntList;
	}

	/**
	 * Sets the dstSharePntList.
	 * @param dstSharePntList The dstSharePntList to set
	 */
	public void setDstSharePntList(List dstSharePntList) {
		this.dstSharePntList = dstSharePntList;
	}

	/**
	 * Sets the serversList.
	 * @param serversList The serversList to set
	 */
	public void setServersList(List serversList) {
		this.serversList = serversList;
	}

	/**
	 * Sets the srcSharePntList.
	 * @param srcSharePntList The srcSharePntList to set
	 */
	public void setSrcSharePntList(List srcSharePntList) {
		this.srcSharePntList = srcSharePntList;
	}

	/**
	 * Returns the job_except_end_ampm.
	 * @return String
	 */
	public String getJob_except_end_ampm() {
		return job_except_end_ampm;
	}

	/**
	 * Returns the job_except_end_hour.
	 * @return String
	 */
	public String getJob_except_end_hour() {
		return job_except_end_hour;
	}

	/**
	 * Returns the job_except_end_min.
	 * @return String
	 */
	public String getJob_except_end_min() {
		return job_except_end_min;
	}

	/**
	 * Returns the job_except_start_ampm.
	 * @return String
	 */
	public String getJob_except_start_ampm() {
		return job_except_start_ampm;
	}

	/**
	 * Returns the job_except_start_hour.
	 * @return String
	 */
	public String getJob_except_start_hour() {
		return job_except_start_hour;
	}

	/**
	 * Returns the job_except_start_min.
	 * @return String
	 */
	public String getJob_except_start_min() {
		return job_except_start_min;
	}

	/**
	 * Returns the job_except_duration_hour.
	 * @return String
	 */
	public String getJob_except_duration_hour() {
		return job_except_duration_hour;
	}

	/**
	 * Sets the job_except_duration_hour.
	 * @param job_except_duration_hour The job_except_duration_hour to set
	 */
	public void setJob_except_duration_hour(String job_except_duration_hour) {
		this.job_except_duration_hour = job_except_duration_hour;
	}

	/**
	 * Returns the job_except_duration_min.
	 * @return String
	 */
	public String getJob_except_duration_min() {
		return job_except_duration_min;
	}

	/**
	 * Sets the job_except_duration_min.
	 * @param job_except_duration_min The job_except_duration_min to set
	 */
	public void setJob_except_duration_min(String job_except_duration_min) {
		this.job_except_duration_min = job_except_duration_min;
	}

	/**
	 * Returns the job_except_duration_ampm.
	 * @return String
	 */
	public String getJob_except_duration_ampm() {
		return job_except_duration_ampm;
	}

	/**
	 * Sets the job_except_duration_ampm.
	 * @param job_except_duration_ampm The job_except_duration_ampm to set
	 */
	public void setJob_except_duration_ampm(String job_except_duration_ampm) {
		this.job_except_duration_ampm = job_except_duration_ampm;
	}

	/**
	 * Returns the job_freq_type.
	 * @return String
	 */
	public String getJob_freq_type() {
		return job_freq_type;
	}

	/**
	 * Returns the job_repeat_freq.
	 * @return String
	 */
	public String getJob_repeat_freq() {
		return job_repeat_freq;
	}

	/**
	 * Returns the job_repeat_hourmin.
	 * @return String
	 */
	public String getJob_repeat_hourmin() {
		return job_repeat_hourmin;
	}

	/**
	 * Returns the job_run_exception.
	 * @return String
	 */
	public String getJob_run_exception() {
		return job_run_exception;
	}

	/**
	 * Returns the job_start_ampm.
	 * @return String
	 */
	public String getJob_start_ampm() {
		return job_start_ampm;
	}

	/**
	 * Returns the job_start_day.
	 * @return String
	 */
	public String getJob_start_day() {
		return job_start_day;
	}

	/**
	 * Returns the job_start_hour.
	 * @return String
	 */
	public String getJob_start_hour() {
		return job_start_hour;
	}

	/**
	 * Returns the job_start_min.
	 * @return String
	 */
	public String getJob_start_min() {
		return job_start_min;
	}

	/**
	 * Returns the job_start_month.
	 * @return String
	 */
	public String getJob_start_month() {
		return job_start_month;
	}

	/**
	 * Returns the job_start_year.
	 * @return String
	 */
	public String getJob_start_year() {
		return job_start_year;
	}

	/**
	 * Sets the job_except_end_ampm.
	 * @param job_except_end_ampm The job_except_end_ampm to set
	 */
	public void setJob_except_end_ampm(String job_except_end_ampm) {
		this.job_except_end_ampm = job_except_end_ampm;
	}

	/**
	 * Sets the job_except_end_hour.
	 * @param job_except_end_hour The job_except_end_hour to set
	 */
	public void setJob_except_end_hour(String job_except_end_hour) {
		this.job_except_end_hour = job_except_end_hour;
	}

	/**
	 * Sets the job_except_end_min.
	 * @param job_except_end_min The job_except_end_min to set
	 */
	public void setJob_except_end_min(String job_except_end_min) {
		this.job_except_end_min = job_except_end_min;
	}

	/**
	 * Sets the job_except_start_ampm.
	 * @param job_except_start_ampm The job_except_start_ampm to set
	 */
	public void setJob_except_start_ampm(String job_except_start_ampm) {
		this.job_except_start_ampm = job_except_start_ampm;
	}

	/**
	 * Sets the job_except_start_hour.
	 * @param job_except_start_hour The job_except_start_hour to set
	 */
	public void setJob_except_start_hour(String job_except_start_hour) {
		this.job_except_start_hour = job_except_start_hour;
	}
	
	/**
	 * Sets the job_except_start_min.
	 * @param job_except_start_min The job_except_start_min to set
	 */
	public void setJob_except_start_min(String job_except_start_min) {
		this.job_except_start_min = job_except_start_min;
	}

	/**
	 * Sets the job_freq_type.
	 * @param job_freq_type The job_freq_type to set
	 */
	public void setJob_freq_type(String job_freq_type) {
		this.job_freq_type = job_freq_type;
	}

	/**
	 * Sets the job_repeat_freq.
	 * @param job_repeat_freq The job_repeat_freq to set
	 */
	public void setJob_repeat_freq(String job_repeat_freq) {
		this.job_repeat_freq = job_repeat_freq;
	}

	/**
	 * Sets the job_repeat_hourmin.
	 * @param job_repeat_hourmin The job_repeat_hourmin to set
	 */
	public void setJob_repeat_hourmin(String job_repeat_hourmin) {
		this.job_repeat_hourmin = job_repeat_hourmin;
	}

	/**
	 * Sets the job_run_exception.
	 * @param job_run_exception The job_run_exception to set
	 */
	public void setJob_run_exception(String job_run_exception) {
		this.job_run_exception = job_run_exception;
	}

	/**
	 * Sets the job_start_ampm.
	 * @param job_start_ampm The job_start_ampm to set
	 */
	public void setJob_start_ampm(String job_start_ampm) {
		this.job_start_ampm = job_start_ampm;
	}

	/**
	 * Sets the job_start_day.
	 * @param job_start_day The job_start_day to set
	 */
	public void setJob_start_day(String job_start_day) {
		this.job_start_day = job_start_day;
	}

	/**
	 * Sets the job_start_hour.
	 * @param job_start_hour The job_start_hour to set
	 */
	public void setJob_start_hour(String job_start_hour) {
		this.job_start_hour = job_start_hour;
	}

	/**
	 * Sets the job_start_min.
	 * @param job_start_min The job_start_min to set
	 */
	public void setJob_start_min(String job_start_min) {
		this.job_start_min = job_start_min;
	}

	/**
	 * Sets the job_start_month.
	 * @param job_start_month The job_start_month to set
	 */
	public void setJob_start_month(String job_start_month) {
		this.job_start_month = job_start_month;
	}

	/**
	 * Sets the job_start_year.
	 * @param job_start_year The job_start_year to set
	 */
	public void setJob_start_year(String job_start_year) {
		this.job_start_year = job_start_year;
	}

	public Map getJob_run_on() {
		return job_run_on;
	}

	public void setJob_run_on(Map job_run_on) {
		this.job_run_on = job_run_on;
	}

	/**
	 * Returns the bandwidth_throttling.
	 * @return String
	 */
	public String getBandwidth_throttling() {
		return bandwidth_throttling;
	}

	/**
	 * Returns the items_to_exclude.
	 * @return String
	 */
	public String getItems_to_exclude() {
		return items_to_exclude;
	}

	/**
	 * Returns the items_to_include.
	 * @return String
	 */
	public String getItems_to_include() {
		return items_to_include;
	}

	/**
	 * Returns the replication_initiator.
	 * @return String
	 */
	public String getReplication_initiator() {
		return replication_initiator;
	}

	/**
	 * Sets the bandwidth_throttling.
	 * @param bandwidth_throttling The bandwidth_throttling to set
	 */
	public void setBandwidth_throttling(String bandwidth_throttling) {
		this.bandwidth_throttling = bandwidth_throttling;
	}

	/**
	 * Sets the items_to_exclude.
	 * @param items_to_exclude The items_to_exclude to set
	 */
	public void setItems_to_exclude(String items_to_exclude) {
		this.items_to_exclude = items_to_exclude;
	}

	/**
	 * Sets the items_to_include.
	 * @param items_to_include The items_to_include to set
	 */
	public void setItems_to_include(String items_to_include) {
		this.items_to_include = items_to_include;
	}

	/**
	 * Sets the replication_initiator.
	 * @param replication_initiator The replication_initiator to set
	 */
	public void setReplication_initiator(String replication_initiator) {
		this.replication_initiator = replication_initiator;
	}

	/**
	 * Returns the file_compression.
	 * @return String
	 */
	public String getFile_compression() {
		return file_compression;
	}

	/**
	 * Returns the file_encryption.
	 * @return String
	 */
	public String getFile_encryption() {
		return file_encryption;
	}

	/**
	 * Sets the file_compression.
	 * @param file_compression The file_compression to set
	 */
	public void setFile_compression(String file_compression) {
		this.file_compression = file_compression;
	}

	/**
	 * Sets the file_encryption.
	 * @param file_encryption The file_encryption to set
	 */
	public void setFile_encryption(String file_encryption) {
		this.file_encryption = file_encryption;
	}

	/**
	 * Returns the use_bandwidth_throttling.
	 * @return String
	 */
	public String getUse_bandwidth_throttling() {
		return use_bandwidth_throttling;
	}

	/**
	 * Sets the use_bandwidth_throttling.
	 * @param use_bandwidth_throttling The use_bandwidth_throttling to set
	 */
	public void setUse_bandwidth_throttling(String use_bandwidth_throttling) {
		this.use_bandwidth_throttling = use_bandwidth_throttling;
	}

	/**
	 * Returns the connectionIP.
	 * @return String
	 */
	public String getConnectionIP() {
		return connectionIP;
	}

	/**
	 * Returns the connectionPort.
	 * @return String
	 */
	public String getConnectionPort() {
		return connectionPort;
	}

	/**
	 * Sets the connectionIP.
	 * @param string The connectionIP to set
	 */
	public void setConnectionIP(String string) {
		connectionIP = string;
	}

	/**
	 * Sets the connectionPort.
	 * @param string The connectionPort to set
	 */
	public void setConnectionPort(String string) {
		connectionPort = string;
	}

	/**
	 * Linear search of the model's connections by ID. It returns null when none matches, including
	 * when connectionID is null, and save() takes null to mean a new connection.
	 */
	private Connection getConnection(String connectionID) {
		Connection connection = null;
		ModelFactory modelFactory 				 = ModelFactory.getInstance();
		Model model = modelFactory.getModel();
		Enumeration connections = model.enumerateConnection();
		while (connections.hasMoreElements()) {
			Connection tmp = (Connection) connections.nextElement();
			if(tmp.getConnectionID().equals(connectionID)) {
				connection = tmp;
				break;
			}
		}
		
		return connection;
	}
	
	/**
	 * Returns the first job with this ID, or null if the connection has none.
	 */
	private Job getJob(Connection connection, String jobID) {
		Job job = null;
		Job[] jobs = connection.getJob();
		for (int i = 0; i < jobs.length; i++) {
			if(jobs[i].getJobID().equals(jobID)) {
				job = jobs[i];
				break;
			}
		}
		return job;
	}
	
	/**
	 * Builds a connection with a freshly generated ID from the two server keys. For a source key
	 * "L1~C7", LAN 1 is "L1" and computer A is "C7". The caller must add it to the model.
	 */
	private Connection createConnection() {
		
		String srcServerKey			= null;
		String srcLanID				= null;
		String srcServerID			= null;
		String dstServerKey 		= null;
		String dstLanID 			= null;
		String dstServerID 			= null;
		
		
		Connection connection = new Connection();
		connection.setConnectionID(new UIDGenerator().generateUIDFor("Connection"));
		
		srcServerKey = getSrc_server_key();
		// StringTokenizer skips empty tokens, so a key "~C7" yields only "C7" and the second
		// nextToken throws NoSuchElementException.
		StringTokenizer stringTokenizer = new StringTokenizer(srcServerKey, "~");
		srcLanID = stringTokenizer.nextToken();
		srcServerID = stringTokenizer.nextToken();
		
		dstServerKey = getDst_server_key();
		stringTokenizer = new StringTokenizer(dstServerKey, "~");
		dstLanID = stringTokenizer.nextToken();
		dstServerID = stringTokenizer.nextToken();
		
		connection.setComputerAID(srcServerID);
		connection.setLan1ID(srcLanID);
		connection.setComputerBID(dstServerID);
		connection.setLan2ID(dstLanID);
		connection.setConnectionIP(getConnectionIP());
		connection.setConnectionPort(getConnectionPort());
		
		return connection;
	}
	
	/**
	 * Writes the form state into the shared model and then persists it. If no connection has the
	 * current connection ID, a new one is created from the two server keys. If one exists but its
	 * computer IDs differ from the chosen source and destination, the job moves to a new one, and a
	 * connection left with no jobs is removed. Both server keys must hold two
	 * "~"-separated tokens, or NoSuchElementException is thrown before the model is touched.
	 */
	public void save() {
		
		String srcServerKey			= null;
		String srcServerID			= null;
		String dstServerKey 		= null;
		String dstServerID 			= null;
		
		
		srcServerKey = getSrc_server_key();
		StringTokenizer stringTokenizer = new StringTokenizer(srcServerKey, "~");
		// The LAN ID token is discarded. Only computer IDs take part in the endpoint comparison
		// below.
		stringTokenizer.nextToken();
		srcServerID = stringTokenizer.nextToken();
		
		dstServerKey = getDst_server_key();
		stringTokenizer = new StringTokenizer(dstServerKey, "~");
		stringTokenizer.nextToken();
		dstServerID = stringTokenizer.nextToken();
		
		ModelFactory modelFactory 				 = ModelFactory.getInstance();
		Model model = modelFactory.getModel();
		model.enumerateConnection();
		Connection connection 	= null;
		Job job					= null;
		connection = getConnection(getConnectionID());
		if(connection ==  null) {
			connection = createConnection();
			model.addConnection(connection);
		} else {
			job = getJob(connection, getJob_key());
			// Only the computer IDs are compared, so the same computers under a different LAN ID
			// count as the same endpoints.
			if(connection.getComputerAID().equals(srcServerID) && connection.getComputerBID().equals(dstServerID)) {
				// same replication servers: the existing job is updated in place
			} else {
				connection.removeJob(job);
				if(connection.getJob().length == 0) {
					model.removeConnection(connection);
				}
				connection = createConnection();
				// The new connection starts with no jobs, so job is cleared to make the block
				// below create it and attach it there.
				job = null;
				model.addConnection(connection);
			}
		}
		// Reached when the job is not found on the connection, or after a connection swap. The job
		// ID comes from job_key and the connection ID from the connection in use.
		if(job == null) {
			job = new Job();
			job.setJobID(getJob_key());
			job.setConnectionID(connection.getConnectionID());
			connection.addJob(job);
		}
		job.setUseBandwidthThrottling(getUse_bandwidth_throttling());
		
		job.setBandwidthThrottling(getBandwidth_throttling());
		
		job.setMaxUploadRate(getMax_upload_rate());
		
		job.setMaxDownloadRate(getMax_download_rate());
		
		job.setFileCompression(getFile_compression());
		
		job.setFileEncryption(getFile_encryption());
		
		job.setJobName(getJob_name());
		
		job.setSyncType(getJob_type());
		
		job.setJobActive(getJob_active());
		
		// Passwords are stored encrypted. An encryption result of null is stored as "".
		job.setSrcPassword(getSrc_password(true));
		
		job.setDstPassword(getDst_password(true));
		
		// The daily schedule is rebuilt from scratch on each save and replaces the job's previous
		// schedule as a whole.
		JobDailySchedule dailySchedule = new JobDailySchedule();
		dailySchedule.setConnectionID(connection.getConnectionID());
		dailySchedule.setJobID(getJob_key());
		
		DateHolder dateHolderRepStart = new DateHolder();
		dateHolderRepStart.setYear(getJob_start_year());
		// The form month is passed on one lower: "3" becomes "2". A non-numeric or empty month
		// throws NumberFormatException out of save(). By then the in-memory model may already hold
		// the new or removed connection and job, but modelFactory.save has not run.
		dateHolderRepStart.setMonth (String.valueOf(Integer.parseInt(getJob_start_month()) -1));
		dateHolderRepStart.setDay (getJob_start_day());
		dateHolderRepStart.setHour(getJob_start_hour());
		dateHolderRepStart.setAMPM(getJob_start_ampm());
		dateHolderRepStart.setMinute(getJob_start_min());
		
		dailySchedule.setRepStart(dateHolderRepStart.toString());
		DateHolder dateHolderInterval = new DateHolder();
		
		// "h" and "m" are matched ignoring case. Any other value leaves the interval DateHolder
		// unset before it is stored. For minutes the frequency is used as given: "15" with "m"
		// gives 0 hours and 15 minutes.
		String hm = getJob_repeat_hourmin();
		String repInterval = "";
		if(hm.equalsIgnoreCase("h")) {
			String hour_t = getJob_repeat_freq();
			if("24".equals(hour_t)) {
				// a 24 hour interval is stored as 23:59
				dateHolderInterval.setHourInDay("23");
				dateHolderInterval.setMinute("59");
			} else {
				dateHolderInterval.setHourInDay(hour_t);
				dateHolderInterval.setMinute("0");
			}
		} else if(hm.equalsIgnoreCase("m")) {
			dateHolderInterval.setMinute(getJob_repeat_freq());
			dateHolderInterval.setHourInDay("0");
		}

		dailySchedule.setInterval(dateHolderInterval.toString());
		
		// The pause flag is stored as given. The pause times below are stored whatever its value.
		dailySchedule.setPauseEnabled(getJob_run_exception());
		
		DateHolder dateHolderPauseStart = new DateHolder();
		dateHolderPauseStart.setAMPM(getJob_except_start_ampm());
		dateHolderPauseStart.setHour(getJob_except_start_hour());
		dateHolderPauseStart.setMinute(getJob_except_start_min());
		
		dailySchedule.setPauseStart(dateHolderPauseStart.toString());
		
		DateHolder dateHolderPauseEnd = new DateHolder();
		dateHolderPauseEnd.setAMPM(getJob_except_end_ampm());
		dateHolderPauseEnd.setHour(getJob_except_end_hour());
		dateHolderPauseEnd.setMinute(getJob_except_end_min());
		dailySchedule.setPauseEnd(dateHolderPauseEnd.toString());
		
		dailySchedule.setRunFrequency(getJob_freq_type());
		
		// Only hour and minute are set. The duration AM/PM field is kept on this object but not
		// used when saving.
		DateHolder dateHolderPauseDuration = new DateHolder();
		dateHolderPauseDuration.setHourInDay(getJob_except_duration_hour());
		dateHolderPauseDuration.setMinute(getJob_except_duration_min());
		dailySchedule.setPauseDuration(dateHolderPauseDuration.toString());
		
		
		// job_run_on must not be null here. Only its values are read, each as a day number. Values
		// that do not parse as int are logged at debug level and skipped, so they never reach the
		// schedule.
		Map jobRunOn = getJob_run_on();
		Iterator jobRunOnIter = jobRunOn.values().iterator();
		while(jobRunOnIter.hasNext()) {
			try {
				int dayNum = Integer.parseInt((String)jobRunOnIter.next());
				dailySchedule.addDayNum(dayNum);
			} catch (Exception e) {
				log.debug("", e);
			}
		}
		job.setJobDailySchedule(dailySchedule);
		
		
		// A fresh pair with a new UID is built on every save, and the job's pair array is replaced
		// by this single pair.
		DirectoryPair directoryPair = new DirectoryPair();
		directoryPair.setPairID(new UIDGenerator().generateUIDFor("DirectoryPair"));
		directoryPair.setConnectionID(connection.getConnectionID());
		directoryPair.setItemsToInclude(getItems_to_include());
		directoryPair.setItemsToExclude(getItems_to_exclude());
		directoryPair.setJobID(getJob_key());
		
		
		directoryPair.setShare1(getSrc_share_key());
		directoryPair.setPath1(getSrc_sourcepath());
		directoryPair.setShare2(getDst_share_key());
	
		directoryPair.setPath2(getDst_sourcepath());
		// The job type is also passed as the pair's with-delete setting, matching setSyncType
		// above.
		directoryPair.setWithDelete(getJob_type());
		
		DirectoryPair[] pairs = new DirectoryPair[1];
		pairs[0] = directoryPair;
		
		job.setDirectoryPair(pairs);
		// An empty or null IP clears both IP and port on the connection, even if a port was
		// entered.
		String con_ip = getConnectionIP();
		if(con_ip != null && con_ip.length() > 0) {
			connection.setConnectionIP(con_ip);
			connection.setConnectionPort(getConnectionPort());
		} else {
			connection.setConnectionIP("");
			connection.setConnectionPort("");
		}
		// Set on every save, for new and existing connections alike.
		connection.setWhoConnects(getReplication_initiator());
		
		// A failed save is only logged, never rethrown, so callers cannot tell success from
		// failure. The full state is logged through toString, which masks both passwords.
		try {
			modelFactory.save();
			log.info("Job " + job.getJobName() + " has been updated");
			log.info("Data of job " + job.getJobName() + ": " + this.toString());
		} catch (Exception e) {
			log.error("Job could not be saved: " + e.getMessage());
		}
	}
	
	public String getConnectionID() {
		return connectionID;
	}
	public void setConnectionID(String string) {
		connectionID = string;
	}
	public boolean isDstServerPwdProtected() {
		return dstServerPwdProtected;
	}
	public void setDstServerPwdProtected(boolean b) {
		dstServerPwdProtected = b;
	}
	public boolean isSrcServerPwdProtected() {
		return srcServerPwdProtected;
	}
	public void setSrcServerPwdProtected(boolean b) {
		srcServerPwdProtected = b;
	}
	
	/**
	 * Returns the part of the source key before the first "~": "L1~C7" gives "L1". An empty key
	 * throws NoSuchElementException.
	 */
	public String getSrc_LanID() {
		String srcServerKey		= getSrc_server_key();
		StringTokenizer stringTokenizer = new StringTokenizer(srcServerKey, "~");
		String srcLanID = stringTokenizer.nextToken();
		return srcLanID;		
	}
	
	/**
	 * Same split as getSrc_LanID, applied to the destination key.
	 */
	public String getDst_LanID() {
		String dstServerKey 		= getDst_server_key();
		StringTokenizer stringTokenizer = new StringTokenizer(dstServerKey, "~");
		String dstLanID = stringTokenizer.nextToken();
		return dstLanID;		
	}
	
	/**
	 * Returns the second "~"-separated token of the source key: "L1~C7" gives "C7". A key with
	 * fewer than two non-empty tokens throws NoSuchElementException.
	 */
	public String getSrc_CompID() {
		String srcServerKey		= getSrc_server_key();
		StringTokenizer stringTokenizer = new StringTokenizer(srcServerKey, "~");
		stringTokenizer.nextToken();
		String srcCompID = stringTokenizer.nextToken();
		return srcCompID;		
	}
	
	/**
	 * Same split as getSrc_CompID, applied to the destination key.
	 */
	public String getDst_CompID() {
		String dstServerKey 		= getDst_server_key();
		StringTokenizer stringTokenizer = new StringTokenizer(dstServerKey, "~");
		stringTokenizer.nextToken();
		String dstCompID = stringTokenizer.nextToken();
		return dstCompID;		
	}
	
	/**
	 * With encrypt set, the stored password is run through PasswordService and a null result
	 * becomes "". Without it, the plain value is returned.
	 */
	public String getSrc_password(boolean encrypt) {
		String pwd = getSrc_password();
		if(encrypt) {
			PasswordService passwordService = PasswordService.getInstance(log);
			String enc_pwd = passwordService.encrypt(pwd);
			if(enc_pwd == null) {
				enc_pwd = "";
			}
			return enc_pwd;
		} 
		return pwd;
	}
	
	/**
	 * Same rule as getSrc_password(boolean), for the destination password.
	 */
	public String getDst_password(boolean encrypt) {
		String pwd = getDst_password();
		if(encrypt) {
			PasswordService passwordService = PasswordService.getInstance(log);
			String enc_pwd = passwordService.encrypt(pwd);
			if(enc_pwd == null) {
				enc_pwd = "";
			}
			return enc_pwd;
		} 
		return pwd;
	}
	/**
	 * @return Returns the mode.
	 */
	public String getMode() {
		return mode;
	}
	/**
	 * @param string The mode to set.
	 */
	public void setMode(String string) {
		mode = string;
	}
	/**
	 * @return Returns the scheduleVerified.
	 */
	public boolean isScheduleVerified() {
		return scheduleVerified;
	}
	/**
	 * @param scheduleVerified The scheduleVerified to set.
	 */
	public void setScheduleVerified(boolean scheduleVerified) {
		this.scheduleVerified = scheduleVerified;
	}
	public String getMax_download_rate() {
		return max_download_rate;
	}
	public void setMax_download_rate(String max_download_rate) {
		this.max_download_rate = max_download_rate;
	}
	public String getMax_upload_rate() {
		return max_upload_rate;
	}
	public void setMax_upload_rate(String max_upload_rate) {
		this.max_upload_rate = max_upload_rate;
	}
	
	/**
	 * Passwords are always shown as "****" whatever their content, so this output can go into
	 * logs. The server entries are String arrays and print as array references, not their
	 * contents.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("JobStruct [");
		buffer.append(" connectionID = ").append(this.connectionID);
		buffer.append(", connectionIP = ").append(this.connectionIP);
		buffer.append(", connectionPort = ").append(this.connectionPort);
		buffer.append(", dst_password = ").append("****");
		buffer.append(", dst_server_key = ").append(this.dst_server_key);
		buffer.append(", dst_share_key = ").append(this.dst_share_key);
		buffer.append(", dst_sourcepath = ").append(this.dst_sourcepath);
		buffer.append(", dstServerPwdProtected = ").append(this.dstServerPwdProtected);
		buffer.append(", dstSharePntList = ").append(this.dstSharePntList);
		buffer.append(", file_compression = ").append(this.file_compression);
		buffer.append(", file_encryption = ").append(this.file_encryption);
		buffer.append(", items_to_exclude = ").append(this.items_to_exclude);
		buffer.append(", items_to_include = ").append(this.items_to_include);
		buffer.append(", job_active = ").append(this.job_active);
		buffer.append(", job_except_duration_ampm = ").append(this.job_except_duration_ampm);
		buffer.append(", job_except_duration_hour = ").append(this.job_except_duration_hour);
		buffer.append(", job_except_duration_min = ").append(this.job_except_duration_min);
		buffer.append(", job_except_end_ampm = ").append(this.job_except_end_ampm);
		buffer.append(", job_except_end_hour = ").append(this.job_except_end_hour);
		buffer.append(", job_except_end_min = ").append(this.job_except_end_min);
		buffer.append(", job_except_start_ampm = ").append(this.job_except_start_ampm);
		buffer.append(", job_except_start_hour = ").append(this.job_except_start_hour);
		buffer.append(", job_except_start_min = ").append(this.job_except_start_min);
		buffer.append(", job_freq_type = ").append(this.job_freq_type);
		buffer.append(", job_key = ").append(this.job_key);
		buffer.append(", job_name = ").append(this.job_name);
		buffer.append(", job_repeat_freq = ").append(this.job_repeat_freq);
		buffer.append(", job_repeat_hourmin = ").append(this.job_repeat_hourmin);
		buffer.append(", job_run_exception = ").append(this.job_run_exception);
		buffer.append(", job_run_on = ").append(this.job_run_on);
		buffer.append(", job_start_ampm = ").append(this.job_start_ampm);
		buffer.append(", job_start_day = ").append(this.job_start_day);
		buffer.append(", job_start_hour = ").append(this.job_start_hour);
		buffer.append(", job_start_min = ").append(this.job_start_min);
		buffer.append(", job_start_month = ").append(this.job_start_month);
		buffer.append(", job_start_year = ").append(this.job_start_year);
		buffer.append(", job_type = ").append(this.job_type);
		buffer.append(", log = ").append(this.log);
		buffer.append(", use_bandwidth_throttling = ").append(this.use_bandwidth_throttling);
		buffer.append(", bandwidth_throttling = ").append(this.bandwidth_throttling);
		buffer.append(", max_download_rate = ").append(this.max_download_rate);
		buffer.append(", max_upload_rate = ").append(this.max_upload_rate);
		buffer.append(", mode = ").append(this.mode);
		buffer.append(", replication_initiator = ").append(this.replication_initiator);
		buffer.append(", scheduleVerified = ").append(this.scheduleVerified);
		buffer.append(", serversList = ").append(this.serversList);
		buffer.append(", src_password = ").append("****");
		buffer.append(", src_server_key = ").append(this.src_server_key);
		buffer.append(", src_share_key = ").append(this.src_share_key);
		buffer.append(", src_sourcepath = ").append(this.src_sourcepath);
		buffer.append(", srcServerPwdProtected = ").append(this.srcServerPwdProtected);
		buffer.append(", srcSharePntList = ").append(this.srcSharePntList);
		buffer.append(" ]");
		return buffer.toString();
	}
}
