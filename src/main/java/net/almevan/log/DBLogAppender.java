/*
 * Writes each log4j event into the embedded HSQLDB file database logs/db/frp_server.db. The
 * connection and the insert statement are opened on the first append, and the tables are created
 * if MGMT_LOGS is missing. If that setup fails, both are reset to null and the event is dropped,
 * so the next append tries again. Each event is stored as an object with its time and level.
 */
package net.almevan.log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class DBLogAppender extends AppenderSkeleton {
	
	/**
	 * Null until the first append, and reset to null after a failed setup, which makes append
	 * retry the connection.
	 */
	private Connection connection = null;
	private PreparedStatement preparedStatement = null;
	/**
	 * The statement has no column list, so the three values must follow MGMT_LOGS's column order:
	 * event object, event time, priority.
	 */
	private static final String QUERY_ADD_LOG_ENTRY = "INSERT INTO MGMT_LOGS "
		+ " VALUES(?,?,?)";
	
	/**
	 * The tables of logs/db/frp_server.db, created with its first connection, which is this
	 * appender's: MGMT_LOGS (this appender, ViewLogs), LOGS and SUMMARY (AddLogActionHandler's
	 * column order; JobSummary, ViewLogs); the console LogCleaner deletes by their times.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE CACHED TABLE MGMT_LOGS (OBJ_LOG OTHER, EVENT_TIME BIGINT, PRIORITY VARCHAR)",
		"CREATE CACHED TABLE LOGS (RUN_NDC VARCHAR, EVENTDATE BIGINT, CATEGORY VARCHAR, PRIORITY VARCHAR,"
			+ " MESSAGE LONGVARCHAR, NDC VARCHAR, THROWABLE LONGVARCHAR, THREAD VARCHAR, HOST VARCHAR)",
		"CREATE CACHED TABLE SUMMARY (LOCAL_DELETED_DIRS INTEGER, SKIPPED_FILES INTEGER, ENCRYPTED BOOLEAN,"
			+ " HAS_WARNINGS BOOLEAN, LOCAL_DELETED_FILES INTEGER, DSYNC_TRANSFER_SIZE BIGINT,"
			+ " REMOTE_DELETED_DIRS INTEGER, DSYNC_TOTAL_SIZE BIGINT, DOWNLOADED_FILES INTEGER,"
			+ " IS_COMPLETED BOOLEAN, HAS_ERRORS BOOLEAN, DOWNLOAD_SIZE BIGINT, UPLOADED_FOLDERS INTEGER,"
			+ " SUMMARY_INDEX INTEGER, REALTIME BOOLEAN, IS_COMPRESSED BOOLEAN, UPLOAD_SIZE BIGINT,"
			+ " UPLOADED_FILES INTEGER, DOWNLOADED_FOLDERS INTEGER, INCLUSION_EXCLUSION_DEFINED BOOLEAN,"
			+ " REMOTE_DELETED_FILES INTEGER, FREQUENCY VARCHAR, INTERVAL VARCHAR, START_DATE BIGINT,"
			+ " TXT_LOG_PATH VARCHAR, DEST_PATH VARCHAR, LOCAL_SERVER VARCHAR, END_DATE BIGINT,"
			+ " JOB_TYPE VARCHAR, JOB_ID VARCHAR, SOURCE_PATH VARCHAR, JOB_NAME VARCHAR,"
			+ " REMOTE_SERVER VARCHAR, NDC VARCHAR)"};
	
	
	static {
		// Loads the HSQLDB JDBC driver. If the driver class is missing, the stack trace is printed
		// here and getConnection later throws an SQLException, which append handles.
		try {
			Class.forName("org.hsqldb.jdbcDriver");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    protected void append(LoggingEvent loggingEvent) {
        if(connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
                // Only MGMT_LOGS is probed; when it exists, none of the tables are created, LOGS
                // and SUMMARY included.
                if(!connection.getMetaData().getTables(null, null, "MGMT_LOGS", null).next()) {
                    for(int i = 0; i < CREATE_TABLES.length; i++) {
                        // Each DDL runs on its own statement, closed in finally even when execute
                        // throws; an exception then jumps to the catch and skips the remaining
                        // tables.
                        Statement statement = connection.createStatement();
                        try {
                            statement.execute(CREATE_TABLES[i]);
                        } finally {
                            statement.close();
                        }
                    }
                }
                preparedStatement = connection.prepareStatement(QUERY_ADD_LOG_ENTRY);
            } catch(SQLException e) {
                e.printStackTrace();
                if(connection != null) {
                    try {
                        connection.close();
                    } catch(SQLException closeException) {
                        closeException.printStackTrace();
                    }
                }
                connection = null;
                preparedStatement = null;
                return;
            }
        }
        
        // The log4j event time, in milliseconds since the epoch, stored as BIGINT so rows can be
        // compared by time.
        long timeStamp = loggingEvent.timeStamp;
        String priority = loggingEvent.getLevel().toString();
        
        try {
            // The LoggingEvent itself goes into the OTHER column; log4j's LoggingEvent is
            // Serializable, which HSQLDB needs to store a Java object there.
            preparedStatement.setObject(1, loggingEvent);
            preparedStatement.setLong(2, timeStamp);
            preparedStatement.setString(3, priority);
            preparedStatement.execute();
        } catch(SQLException e) {
            // A failed insert is only printed; the connection is kept for later events.
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        try {            
            if(connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * False because events are stored as objects rather than formatted text, so log4j needs no
     * layout for this appender.
     */
    @Override
    public boolean requiresLayout() {
        return false;
    }

}
