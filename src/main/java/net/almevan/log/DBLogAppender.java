package net.almevan.log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender that writes each event as a row into MGMT_LOGS in a file-based HSQLDB under
 * logs/db. The connection opens lazily on the first event.
 */
public class DBLogAppender extends AppenderSkeleton {
	
	private Connection connection = null;
	private PreparedStatement preparedStatement = null;
	private static final String QUERY_ADD_LOG_ENTRY = "INSERT INTO MGMT_LOGS "
		+ " VALUES(?,?,?)";
	
	
	static {
		try {
			// Loads the HSQLDB JDBC driver once so DriverManager can find it.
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
                preparedStatement = connection.prepareStatement(QUERY_ADD_LOG_ENTRY);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
        
        long timeStamp = loggingEvent.timeStamp;
        String priority = loggingEvent.getLevel().toString();
        
        try {
            // Column order: the event object, its timestamp in epoch milliseconds, then the level
            // name.
            preparedStatement.setObject(1, loggingEvent);
            preparedStatement.setLong(2, timeStamp);
            preparedStatement.setString(3, priority);
            preparedStatement.execute();
        } catch(SQLException e) {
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

    @Override
    public boolean requiresLayout() {
        return false;
    }

}
