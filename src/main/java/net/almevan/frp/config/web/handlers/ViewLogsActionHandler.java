/*
 * Serves the log-viewing page. Each call opens an embedded HSQLDB connection and records every
 * configured job in a "jobMap" entry of the result. It then works out a page offset from the
 * request and reads one page of either job summaries or management log events. log_view "S"
 * filters summaries by remote server, "J" filters them by job id, and "M" or no log_view reads
 * management events. A "clearlog" action deletes the matching rows before the page is read. The
 * helpers share the one connection opened in action, which its finally block closes.
 */
package net.almevan.frp.config.web.handlers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.DirectoryPair;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.frp.engine.model.Summary;
import net.almevan.log.Log;
import net.almevan.util.DateHolder;

import org.apache.log4j.spi.LoggingEvent;

public class ViewLogsActionHandler implements ActionHandler {

	private Log log = null;
	
	/**
	 * Rows per page. It is both the LIMIT count bound into each paged query and the step by which
	 * next and prev move the offset.
	 */
	public static final int LOG_PAGE_LIMIT = 10;
	
	/**
	 * Read by getServerList after any clearing, so a server whose summaries were just deleted no
	 * longer appears in the list.
	 */
	private static final String QUERY_GET_HOST_LIST = "SELECT DISTINCT REMOTE_SERVER FROM SUMMARY";
	
	private static final String QUERY_DELETE_ALL_MGMT_LOGS = "DELETE FROM MGMT_LOGS";
	
	/**
	 * HSQLDB statement that writes a checkpoint and compacts the database file. It runs after each
	 * delete so the removed rows give back disk space.
	 */
	private static final String QUERY_NORMALIZE_DB = "CHECKPOINT DEFRAG";
	
	private static final String QUERY_DELETE_ALL_SUMMARIES = "DELETE FROM SUMMARY";
	
	/**
	 * LIMIT SELECT 
	 */
	private static final MessageFormat QUERY_GET_SUMMARY = new MessageFormat("SELECT LIMIT ? ? * FROM SUMMARY {0} {1} ORDER BY START_DATE DESC"); 

	/**
	 * LIMIT SELECT
	 */
	private static final MessageFormat QUERY_GET_MGMT_LOGS = new MessageFormat("SELECT LIMIT ? ? OBJ_LOG FROM MGMT_LOGS {0} ORDER BY EVENT_TIME DESC" );
	
	/**
	 * Counts all management log rows. It takes no severity filter, so NUM_MGMT_LOGS is the
	 * unfiltered total even when the page itself is filtered.
	 */
	private static final String QUERY_NUM_MGMT_LOGS = "SELECT COUNT(EVENT_TIME) FROM MGMT_LOGS";
	
	/**
	 * {0} HAS_ERRORS value 
	 * {1} WHERE REMOTE_SERVER = '<value>' OR 
	 *     AND REMOTE_SERVER = '<value>'
	 */
	private static final MessageFormat QUERY_NUM_SUMMARY = new MessageFormat("SELECT COUNT (JOB_ID)  FROM SUMMARY {0} {1}");  
	
	public ViewLogsActionHandler() {
		log = Log.getLogFor(getClass());
	}
	
	
	/* (non-Javadoc)
	 * @see net.almevan.frp.config.web.handlers.ActionHandler#action(java.util.Map, javax.servlet.http.HttpSession)
	 */
	public Map action(Map adapter, HttpSession session)
			throws ConfigException {
		// Filled throughout: jobMap and once_start_time by createJobList, then servers or jobID,
		// the page under mgmt_console, current_position and query.
		Map retVal = new HashMap();
		String action = (String)adapter.get("action");
		String logView = (String)adapter.get("log_view");
		// filterBySeverity narrows MGMT_LOGS by PRIORITY, and filterByErr narrows SUMMARY by the
		// HAS_ERRORS/HAS_WARNINGS flags. Each stays empty, meaning no filter, when log_type is
		// absent or matches no case.
		String filterBySeverity = "";
		
		String logType = (String)adapter.get("log_type");
		String filterByErr = "";
		if(adapter.get("log_type") != null) {
			if(logType.equalsIgnoreCase("ERR")) {
				filterBySeverity = " WHERE PRIORITY = 'ERROR' OR PRIORITY = 'FATAL'";
			} else if(logType.equalsIgnoreCase("ERR-WRN")) {
				filterBySeverity = " WHERE PRIORITY = 'ERROR' OR PRIORITY = 'FATAL' OR PRIORITY = 'WARN'";
			} else if(logType.equalsIgnoreCase("ERR-WRNINF")) {
				filterBySeverity = " WHERE PRIORITY = 'ERROR' OR PRIORITY = 'FATAL' OR PRIORITY = 'WARN' OR PRIORITY = 'INFO' OR PRIORITY = 'DEBUG'";
			}
			// Matched case-sensitively, unlike the severity test above. "ERR-WRNINF" has no case
			// here, so for that value summaries are not filtered.
			if(logType.equals("ERR")) {
				filterByErr = " WHERE HAS_ERRORS = 'true' ";
			} else if(logType.equals("ERR-WRN")) {
				filterByErr = " WHERE (HAS_ERRORS = 'true' OR HAS_WARNINGS = 'true') ";
			}
		} 
														  	
		int currentPosition = 0;
		
		Connection connection = null;
		try {
			// A fresh connection per request, closed at the end of action. A failure here is only
			// logged, so connection stays null.
			connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db" , "sa", "");		
		} catch (SQLException e) {
			log.error(e.getMessage());
		} 

		try {
		// Calls createJobList once per job ID in the model, so jobMap ends up with one JobStruct
		// per job that createJobList can locate.
		Model model = ModelFactory.getInstance().getModel();
		net.almevan.frp.config.model.Connection[] connections = model.getConnection();
		for(int i = 0; i < connections.length; i++) {
			net.almevan.frp.config.model.Connection c = connections[i];
			Enumeration enumJob = c.enumerateJob();
			while(enumJob.hasMoreElements()) {
				Job job = (Job)enumJob.nextElement();
				createJobList(job.getJobID(), retVal); 
			}
		}
		
		if(action != null) {	
			Object objCurrentPosition = adapter.get("current_position");
			if( objCurrentPosition != null) {
				// Paging example: current_position "20" with action "next" gives 30, and with
				// "prev" gives 10; any other action keeps 20. A non-numeric value throws
				// NumberFormatException out of action.
				currentPosition = Integer.parseInt((String)objCurrentPosition); //casting..
			}
			if(action.equalsIgnoreCase("next")) {
				currentPosition += LOG_PAGE_LIMIT;
			} else if(action.equalsIgnoreCase("prev")) {
				currentPosition -= LOG_PAGE_LIMIT;
			}
		} 
	
		List events = new ArrayList();
		// A log_view other than "S", "J" or "M" reaches no branch, leaving events empty.
		if(logView != null && !logView.equalsIgnoreCase("M")) {
			if(logView.equalsIgnoreCase("S")) {
				// get the server
				Object object = adapter.get("server_job_key");
				String filterBy = "";
				if(object != null) {
					filterBy = (String)object;
				}
				// Written back into the request map so the query string built below always carries
				// server_job_key, empty if it was missing.
				adapter.put("server_job_key", filterBy);
				if(action != null && action.equalsIgnoreCase("clearlog")) {
					log.debug("Clearing the logs...");
					if(!filterBy.equals("")) {
						// Restricts the SUMMARY delete to one remote server; with no server
						// chosen, every summary row is deleted.
						cleanLogs(connection, new StringBuffer().append(" WHERE REMOTE_SERVER = '")
								.append(escapeSql(filterBy)).append("'").toString());
					} else {
						cleanLogs(connection, "");
					}
				}
				Iterator servers = getServerList(connection);
				try {
					PreparedStatement s = null;
					PreparedStatement pstmNum = null;
					if(filterBy.equals("")) {
						s = connection.prepareStatement(QUERY_GET_SUMMARY.format(new Object[] {filterByErr,""}));
						pstmNum = connection.prepareStatement(QUERY_NUM_SUMMARY.format(new Object[] {filterByErr,""}));
					} else {
						// Joins both filters. With filterByErr " WHERE HAS_ERRORS = 'true' " and
						// server "a", the text becomes "... FROM SUMMARY  WHERE HAS_ERRORS =
						// 'true'   AND REMOTE_SERVER = 'a' ORDER BY START_DATE DESC". The server
						// test therefore uses AND whenever a WHERE is already present.
						s = connection.prepareStatement(
								QUERY_GET_SUMMARY.format(
										new Object[] { filterByErr, 
													   filterByErr.equals("") ? new StringBuffer().append(" WHERE REMOTE_SERVER = '").append(escapeSql(filterBy)).append("'").toString() :
														  					    new StringBuffer().append(" AND REMOTE_SERVER = '").append(escapeSql(filterBy)).append("'").toString()
										}));
						pstmNum = connection.prepareStatement(
								QUERY_NUM_SUMMARY.format(
										new Object[] { filterByErr, 
													   filterByErr.equals("") ? new StringBuffer().append(" WHERE REMOTE_SERVER = '").append(escapeSql(filterBy)).append("'").toString() :
														  					    new StringBuffer().append(" AND REMOTE_SERVER = '").append(escapeSql(filterBy)).append("'").toString()
										}));
					}
					// The count and page statements carry the same filters, so the index numbers
					// given in createEventList match the filtered total.
					events = createEventList(s, pstmNum, currentPosition);					
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				retVal.put("servers", servers);							
			} else if(logView.equalsIgnoreCase("J")) {
				String jobID = (String)adapter.get("job_id");
				jobID = jobID == null ? (String)adapter.get("server_job_key") : jobID;
				// Stored before the empty-string default below, so the result's jobID is null when
				// neither key was sent.
				retVal.put("jobID", jobID);
				if(jobID == null) {
					jobID = "";
				}
				
				if(action != null && action.equalsIgnoreCase("clearlog")) {
					log.debug("Clearing the logs...");
					if(jobID.equalsIgnoreCase("")) {
						cleanLogs(connection, "");
					} else {
						// Deletes only that job's summaries; an empty jobID deletes every summary
						// row.
						cleanLogs(connection, new StringBuffer()
						                  .append(" WHERE JOB_ID = '")
						                  .append(escapeSql(jobID))
						                  .append("'")
						                  .toString());
					}
				}
				
				try {
					PreparedStatement s = null;
					PreparedStatement pstmNum = null;
					
					if(jobID.equals("")) {						
						s = connection.prepareStatement(QUERY_GET_SUMMARY.format(new Object[] {filterByErr,""}));
						pstmNum = connection.prepareStatement(QUERY_NUM_SUMMARY.format(new Object[] {filterByErr,""}));
					} else {
						s = connection.prepareStatement(
								QUERY_GET_SUMMARY.format(
										new Object[] { filterByErr, 
													   filterByErr.equals("") ? new StringBuffer().append(" WHERE JOB_ID = '").append(escapeSql(jobID)).append("'").toString() :
														  					    new StringBuffer().append(" AND JOB_ID = '").append(escapeSql(jobID)).append("'").toString()
										}));
						pstmNum = connection.prepareStatement(
								QUERY_NUM_SUMMARY.format(
										new Object[] { filterByErr, 
													   filterByErr.equals("") ? new StringBuffer().append(" WHERE JOB_ID = '").append(escapeSql(jobID)).append("'").toString() :
														  					    new StringBuffer().append(" AND JOB_ID = '").append(escapeSql(jobID)).append("'").toString()
										}));
					}
					events = createEventList(s, pstmNum, currentPosition);				
				} catch (SQLException e) {
					log.error(e.getMessage());
				}				
			}			
		
		} else {
			
			// Deletes every management log row, whatever log_type says, then compacts the
			// database.
			if(action != null && action.equalsIgnoreCase("clearlog")) {
				PreparedStatement s = null;
				PreparedStatement pstmNorm = null;
				try {
					s = connection.prepareStatement(QUERY_DELETE_ALL_MGMT_LOGS);
					s.execute();
					pstmNorm = connection.prepareStatement(QUERY_NORMALIZE_DB);
					pstmNorm.execute();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}			
			}
			try {
				PreparedStatement pstm = connection.prepareStatement(QUERY_NUM_MGMT_LOGS);
				ResultSet rs = pstm.executeQuery();
				// COUNT always yields exactly one row, so the result of next() is not checked.
				rs.next();
				int entriesNum = rs.getInt(1);
				retVal.put("NUM_MGMT_LOGS", new Integer(entriesNum)); 
				// Bind 1 is the offset and bind 2 the row count of HSQLDB's SELECT LIMIT form;
				// offset 10 returns the 11th to 20th newest matching events.
				PreparedStatement s = connection.prepareStatement(QUERY_GET_MGMT_LOGS.format(new Object[] {filterBySeverity}));						
				s.setInt(1, currentPosition);
				s.setInt(2, LOG_PAGE_LIMIT);
				rs = s.executeQuery();
				while(rs.next()) {
					// OBJ_LOG holds a serialized log4j LoggingEvent, read back as an object. A
					// value of any other type throws ClassCastException, which the catch below
					// logs.
					LoggingEvent event = (LoggingEvent)rs.getObject(1); //leio o objeto
					events.add(event);
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}		
		}
		
		// Paging past the end yields an empty page, and the offset sent back is reset to 0 so the
		// next request starts from the first page.
		if(events.isEmpty()) {
			currentPosition = 0;
		}
		retVal.put("current_position", new Integer(currentPosition));
		
		retVal.put("mgmt_console", events);
		// Rebuilds the request parameters as the query string for the next link. Empty names and
		// action are dropped, and current_position takes the computed offset. For example,
		// log_view=S, current_position=0 and action=next give
		// "?log_view=S&current_position=10&server_job_key=&" in the map's iteration order. The
		// string keeps a trailing ampersand, and current_position appears only if the request had
		// that key.
		Iterator keyEnum = adapter.keySet().iterator();
		StringBuffer query = new StringBuffer("?");
		while(keyEnum.hasNext()) {
			String name = (String)keyEnum.next();
			
			if(name == null || name.equals("")) {
				continue;
			}
			if(name.equalsIgnoreCase("current_position")) {
				query.append(new StringBuffer().append(name).append("=")
						.append(currentPosition).append("&").toString());
				continue;
			}
			if(name.equalsIgnoreCase("action")) {
				continue;
			}
			String value = "";
			try {
				// A non-String value fails the cast and is logged at debug; value stays "", so the
				// key is still written.
				value = (String)adapter.get(name);
			} catch (Exception e) {
				log.debug(new StringBuffer().append("error while casting ")
						.append(name).append(" ").append(e.getMessage()).toString(), e); 
			}
			query.append(new StringBuffer().append(name).append("=").append(value)
					.append("&").toString());
		}
		retVal.put("query", query.toString());
		} finally {
		
		try {
			// Runs whether the body returned normally or threw, so each call releases its own
			// connection.
			if(connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		}
		
		return retVal;
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSql(String value) {
		// For example a'b becomes a''b. A null value throws NullPointerException, and callers pass
		// only non-empty strings.
		return value.replace("'", "''");
	}

	/**
	 * Runs the single-row COUNT query and returns its first column.
	 */
	private int getSummariesNumber(PreparedStatement pstmNum) throws SQLException {
		ResultSet rs = pstmNum.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * Counts the filtered rows first, then binds the offset and LOG_PAGE_LIMIT into the page query
	 * and maps each row to a Summary. Dates are stored as millisecond longs. setIndex numbers rows
	 * down from the total: with 25 rows and offset 10, the rows get 15, 14, 13 and so on, so the
	 * newest row overall would be 25.
	 */
	private List createEventList(PreparedStatement s, PreparedStatement pstmNum, int currentPos) throws SQLException {
		int numOfSummaries = getSummariesNumber(pstmNum);
		List retVal = new ArrayList();
		s.setInt(1, currentPos);
		s.setInt(2, LOG_PAGE_LIMIT);
		ResultSet rs = s.executeQuery();
		int i = 0;
		while(rs.next()) {
			Summary sum = new Summary();
			sum.setCompleted(rs.getBoolean("IS_COMPLETED"));
			sum.setCompressed(rs.getBoolean("IS_COMPRESSED"));
			sum.setDestPath(rs.getString("DEST_PATH"));
			sum.setDnSize(rs.getLong("DOWNLOAD_SIZE"));
			sum.setDownloadedFiles(rs.getInt("DOWNLOADED_FILES"));
			sum.setDownloadedFolders(rs.getInt("DOWNLOADED_FOLDERS"));
			sum.setDsyncHandledFilesTotalSize(rs.getLong("DSYNC_TOTAL_SIZE"));
			sum.setDsyncTransferSize(rs.getLong("DSYNC_TRANSFER_SIZE"));
			sum.setEncrypted(rs.getBoolean("ENCRYPTED"));
			sum.setEndDate(new Date(rs.getLong("END_DATE")));
			sum.setErrors(rs.getBoolean("HAS_ERRORS"));
			sum.setFrequency(rs.getString("FREQUENCY"));
			sum.setInclusionExclusionDefined(rs.getBoolean("INCLUSION_EXCLUSION_DEFINED"));
			sum.setInterval(rs.getString("INTERVAL"));
			sum.setJobID(rs.getString("JOB_ID"));
			sum.setJobType(rs.getString("JOB_TYPE"));
			sum.setLocalDeletedDirs(rs.getInt("LOCAL_DELETED_DIRS"));
			sum.setLocalDeletedFiles(rs.getInt("LOCAL_DELETED_FILES"));
			sum.setLocalServer(rs.getString("LOCAL_SERVER"));
			sum.setRealtimeMode(rs.getBoolean("REALTIME"));
			sum.setRemoteDeletedDirs(rs.getInt("REMOTE_DELETED_DIRS"));
			sum.setRemoteDeletedFiles(rs.getInt("REMOTE_DELETED_FILES"));
			sum.setRemoteServer(rs.getString("REMOTE_SERVER"));
			sum.setSkippedFiles(rs.getInt("SKIPPED_FILES"));
			sum.setSourcePath(rs.getString("SOURCE_PATH"));
			sum.setStartDate(new Date(rs.getLong("START_DATE")));
			sum.setTxtLogPath(rs.getString("TXT_LOG_PATH"));
			sum.setUploadedFiles(rs.getInt("UPLOADED_FILES"));
			sum.setUploadedFolders(rs.getInt("UPLOADED_FOLDERS"));
			sum.setUpSize(rs.getLong("UPLOAD_SIZE"));
			sum.setWarning(rs.getBoolean("HAS_WARNINGS"));
			sum.setNDC(rs.getString("NDC"));
			sum.setIndex(numOfSummaries - currentPos - i);
			i++;
			retVal.add(sum);
		}
		return retVal;
	}
	
	/**
	 * Returns null for every request.
	 */
	public Object verify(Map requestParams, HttpSession session) {
		return null;
	}
	
	/**
	 * filterCondition is appended as given to DELETE FROM SUMMARY, so it must be empty or a
	 * complete WHERE clause with its values already escaped.
	 */
	private void cleanLogs(Connection connection, String filterCondition) {
		PreparedStatement s = null;
		PreparedStatement pstmNorm = null;
		try {
			s = connection.prepareStatement( new StringBuffer().append(QUERY_DELETE_ALL_SUMMARIES).append(filterCondition).toString() );
			s.execute();
			pstmNorm = connection.prepareStatement(QUERY_NORMALIZE_DB);
			pstmNorm.execute();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}			
	}	
	
	/**
	 * Returns an iterator over the distinct remote servers found in SUMMARY, or null when the
	 * query fails.
	 */
	private Iterator getServerList(Connection conn) {
		Iterator retVal = null;
		try {
			PreparedStatement pstm = conn.prepareStatement(QUERY_GET_HOST_LIST);
			pstm.execute();
			ResultSet rs = pstm.getResultSet();
			List l = new ArrayList();
			while(rs.next()) {
				String host = rs.getString(1);
				l.add(host);
			}
			retVal = l.iterator();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Finds the job whose ID equals job_key by scanning each connection's jobs in order. It copies
	 * that job's settings and its connection's server IDs into a JobStruct and stores it in the
	 * shared jobMap under job_key. jobMap is created on the first call and reused afterwards, and
	 * a key that matches no job adds nothing.
	 */
	private void createJobList(String job_key, Map context) {
		Object obj = context.get("jobMap");
		Map jobMap = null;
		if(obj != null) {
			jobMap = (Map)obj;
		} else {
			jobMap = new HashMap();
			context.put("jobMap", jobMap);
		}
		ModelFactory mf = ModelFactory.getInstance();
		Enumeration connectionEnum = mf.getModel().enumerateConnection();
		Job job = null;	
		boolean jobFound = false;
		// The label lets the inner do-while move on to the next connection when this one's jobs
		// run out. jobFound stops the outer loop after the first match, so the same ID in a later
		// connection is ignored.
		outerloop:
		while(connectionEnum.hasMoreElements() && !jobFound) {
			net.almevan.frp.config.model.Connection con =
					(net.almevan.frp.config.model.Connection)connectionEnum.nextElement();
			Enumeration jobEnum = con.enumerateJob();
			// look for the job in this connection, otherwise try the next one
			do {
				if(!jobEnum.hasMoreElements()) {
					continue outerloop;
				}
				job = (Job)jobEnum.nextElement();
			} while(!job.getJobID().equals(job_key));
			JobStruct jobStruct = new JobStruct();

			jobStruct.setJob_key(job.getJobID());
			jobStruct.setConnectionID(job.getConnectionID());
			jobStruct.setJob_name(job.getJobName());
			jobStruct.setSrc_server_key(con.getComputerAID());
			jobStruct.setSrc_password(job.getSrcPassword());
			jobStruct.setDst_server_key(con.getComputerBID());
			jobStruct.setDst_password(job.getDstPassword());
			jobStruct.setJob_type(job.getSyncType());
			jobStruct.setJob_active(job.getJobActive());
			
			Enumeration dirs = job.enumerateDirectoryPair();
			while(dirs.hasMoreElements()) { // only the last pair is kept
				DirectoryPair pair = (DirectoryPair)dirs.nextElement();
				jobStruct.setSrc_sourcepath(new StringBuffer().append(pair.getShare1())
						.append(pair.getPath1())
						.toString());
				jobStruct.setDst_sourcepath(new StringBuffer().append(pair.getShare2())
						.append(pair.getPath2())
						.toString());	
			}
			
			jobStruct.setFile_compression(job.getFileCompression());
			jobStruct.setFile_encryption(job.getFileEncryption());
			jobStruct.setReplication_initiator(con.getWhoConnects());
			jobStruct.setJob_repeat_freq(job.getJobDailySchedule().getRunFrequency());
			jobStruct.setJob_repeat_hourmin(job.getJobDailySchedule().getInterval());
			// Only ONCE schedules set once_start_time, and every job shares that key, so the last
			// ONCE job processed decides its value.
			if(jobStruct.getJob_repeat_freq().equals("ONCE")) {
				DateHolder dh = new DateHolder(job.getJobDailySchedule().getRepStart());
				Date time = new Date(dh.getTime());
				context.put("once_start_time", time.toString());
			}				
			jobMap.put(job_key, jobStruct);
			jobFound = true;
		}
	}	
}
