/*
 * Stores a batch sent by a remote host in the local HSQLDB file database. Log4j LoggingEvents from
 * the "LOGS" list become LOGS rows tagged with "HOST", and Summary objects from "SUMMARIES" become
 * SUMMARY rows. The request's "data" parameter must be a Map. One connection is opened only when
 * either list is non-empty, shared by both inserts and closed in finally. Any exception is logged
 * and returned under "error"; otherwise the map is empty.
 */
package net.almevan.frp.config.web.handlers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.engine.model.Summary;
import net.almevan.log.Log;

import org.apache.log4j.spi.LoggingEvent;

public class AddLogActionHandler implements ActionHandler{

	private Log log = Log.getLogFor(this.getClass());
	
	/**
	 * Nine positional values that rely on the column order of LOGS rather than on column names.
	 */
	private static final String INSERT_LOG_ENTRY = "INSERT INTO LOGS VALUES (?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Thirty-four placeholders, one for each setter call per summary below, filled in SUMMARY's
	 * column order.
	 */
	private static final String INSERT_SUMMARY_ENTRY = "INSERT INTO SUMMARY VALUES " +
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Stores the received log entries and job summaries in the local database.
	 */
	public Map action(Map requestParams, HttpSession session) throws ConfigException {
		Map retVal = new HashMap();
		Connection connection = null;
		try{
			Map data = (Map)requestParams.get("data");
			List logEntries = (List)data.get("LOGS");
			String host = (String)data.get("HOST");
			// A null or empty list skips the log insert and leaves the connection unopened.
			if (logEntries!=null&&logEntries.size()>0){
				// An embedded file database under logs/db, resolved against the process's working
				// directory.
				connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
				
				PreparedStatement insertLogStatement = connection.prepareStatement(INSERT_LOG_ENTRY);
				
				// All rows are collected into one batch and sent by a single executeBatch; a
				// failure jumps to the catch block.
				for (int i=0;i<logEntries.size();i++){
					LoggingEvent loggingEvent = (LoggingEvent)logEntries.get(i);
					// The log4j event's creation time in milliseconds since the epoch, stored as a
					// long.
					long time = loggingEvent.timeStamp;
					String thread = loggingEvent.getThreadName();
					String priority = loggingEvent.getLevel().toString();
					String message =loggingEvent.getRenderedMessage();
					String NDC = loggingEvent.getNDC();

					// Column order: NDC, time, logger name, level, message, NDC again, throwable
					// text, thread, host.
					insertLogStatement.setString(1,NDC);
					insertLogStatement.setLong(2,time);
					insertLogStatement.setString(3,loggingEvent.getLoggerName());
					insertLogStatement.setString(4,priority);
					insertLogStatement.setString(5,message);
					insertLogStatement.setString(6,NDC);
					// The throwable's lines are joined with newlines into one value; an event
					// without a throwable stores SQL NULL.
					insertLogStatement.setString(7,loggingEvent.getThrowableStrRep() == null ? null : String.join("\n", loggingEvent.getThrowableStrRep()));
					insertLogStatement.setString(8,thread);
					// Every log row from this request gets the same HOST value.
					insertLogStatement.setString(9,host);
					
					insertLogStatement.addBatch();
				}
				insertLogStatement.executeBatch();
			}
			
			List summaryEntries = (List)data.get("SUMMARIES");
			if (summaryEntries!=null&&summaryEntries.size()>0){
				// Reuses the connection opened for logs, if any, so both batches share one
				// connection.
				if(connection == null)
					connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
				
				PreparedStatement insertSummaryStatement = connection.prepareStatement(INSERT_SUMMARY_ENTRY);
				for (int i=0;i<summaryEntries.size();i++){
					Summary summary = (Summary)summaryEntries.get(i);
					int localDeletedDirs = summary.getLocalDeletedDirs();
					int skippedFiles = summary.getSkippedFiles();
					boolean isEncrypted = summary.getEncrypted();
					boolean hasWarnings = summary.getWarning();
					
					int localDeletedFiles = summary.getLocalDeletedFiles();
					long dsyncTransferSize = summary.getDsyncTransferSize();
					int remoteDeletedDirs = summary.getRemoteDeletedDirs();
					long dsyncTotal = summary.getDsyncHandledFilesTotalSize();
					int downloadedFiles = summary.getDownloadedFiles();
					boolean isCompleted = summary.getCompleted();
					boolean hasErrors = summary.getErrors();
					long downloadSize = summary.getDnSize();
					int uploadedFolders = summary.getUploadedFolders();
					int index = summary.getIndex();
					boolean isRT = summary.getRealtimeMode();
					boolean isCompressed = summary.getCompressed();
					long uploadSIze = summary.getUpSize();
					int uploadedFiles = summary.getUploadedFiles();
					int downloadedFolders = summary.getDownloadedFolders();
					boolean inclExcDefined = summary.getInclusionExclusionDefined();
					int remoteDeletedFiles = summary.getRemoteDeletedFiles();
					String frequency = summary.getFrequency();
					String interval = summary.getInterval();
					Date startDate = summary.getStartDate();
					String txtLogPath = summary.getTxtLogPath();
					String destPath = summary.getDestPath();
					String localServer = summary.getLocalServer();
					Date endDate = summary.getEndDate();
					String jobType = summary.getJobType();
					String jobID = summary.getJobID();
					String sourcePath =summary.getSourcePath();
					String jobName = summary.getJobName();
					String remoteServer = summary.getRemoteServer();
					String NDC = summary.getNDC();

					// Indexes follow SUMMARY's column order, e.g. 1 is local deleted dirs, 14 the
					// index and 34 the NDC; moving a setter shifts values into other columns.
					insertSummaryStatement.setInt(1,localDeletedDirs);
					insertSummaryStatement.setInt(2,skippedFiles);
					insertSummaryStatement.setBoolean(3,isEncrypted);
					insertSummaryStatement.setBoolean(4,hasWarnings);
					insertSummaryStatement.setInt(5,localDeletedFiles);
					insertSummaryStatement.setLong(6,dsyncTransferSize);
					insertSummaryStatement.setInt(7,remoteDeletedDirs);
					insertSummaryStatement.setLong(8,dsyncTotal);
					insertSummaryStatement.setInt(9,downloadedFiles);
					insertSummaryStatement.setBoolean(10,isCompleted);
					insertSummaryStatement.setBoolean(11,hasErrors);
					insertSummaryStatement.setLong(12,downloadSize);
					insertSummaryStatement.setInt(13,uploadedFolders);
					insertSummaryStatement.setInt(14,index);
					insertSummaryStatement.setBoolean(15,isRT);
					insertSummaryStatement.setBoolean(16,isCompressed);
					insertSummaryStatement.setLong(17,uploadSIze);
					insertSummaryStatement.setInt(18,uploadedFiles);
					insertSummaryStatement.setInt(19,downloadedFolders);
					insertSummaryStatement.setBoolean(20,inclExcDefined);
					insertSummaryStatement.setInt(21,remoteDeletedFiles);
					insertSummaryStatement.setString(22,frequency);
					insertSummaryStatement.setString(23,interval);
					// Dates are stored as epoch milliseconds; a null start or end date throws, and
					// the catch block reports it.
					insertSummaryStatement.setLong(24,startDate.getTime());
					insertSummaryStatement.setString(25,txtLogPath);
					insertSummaryStatement.setString(26,destPath);
					insertSummaryStatement.setString(27,localServer);
					insertSummaryStatement.setLong(28,endDate.getTime());
					insertSummaryStatement.setString(29,jobType);
					insertSummaryStatement.setString(30,jobID);
					insertSummaryStatement.setString(31,sourcePath);
					insertSummaryStatement.setString(32,jobName);
					insertSummaryStatement.setString(33,remoteServer);
					insertSummaryStatement.setString(34,NDC);
					
					insertSummaryStatement.addBatch();
				}
				insertSummaryStatement.executeBatch();
			}
			
			
		}catch (Exception e){
			// A failure is kept under "error", so that AddLog.jsp answers an error status and the
			// sender keeps its rows for the next attempt.
			log.debug("",e);
			// The full stack trace is logged only at debug level; this line carries just the
			// exception text.
			log.error("Failed to store logs: " + e);
			retVal.put("error", String.valueOf(e));
		}finally{
			try {
				// Closes only a connection that was opened and is still open; a failure while
				// closing is logged and leaves the returned map unchanged.
				if (connection!=null&&!connection.isClosed()){
					connection.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * Accepts every request.
	 */
	public Object verify(Map map, HttpSession session) {
		return null;
	}

}
