package net.almevan.frp.config.log.indexers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.MessageFormat;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.log.Log;

/**
 * This class periodically deletes expired rows from the console's log database
 * (logs/db/frp_server.db): job log entries, job summaries and the console's own log.
 */
public class LogCleaner extends Thread
{
	/**
	 * Deletes the rows of table {0} whose time column {1}, in epoch milliseconds, is older than
	 * the retention period in milliseconds bound to the one parameter. The current time comes
	 * from the JVM through HSQLDB's Java function call.
	 */
	public static final MessageFormat QUERY_CLEAN_LOGS = new MessageFormat(
		"DELETE FROM {0} WHERE {1} < \"java.lang.System.currentTimeMillis\"() - ?");

	/**
	 * Each table of the console database with the column that holds its time.
	 */
	private static final String[][] TABLES = {
		{"LOGS", "EVENTDATE"}, {"SUMMARY", "START_DATE"}, {"MGMT_LOGS", "EVENT_TIME"}};

	private boolean stop_requested = false;

	private Log log = null;

	private static final String THREAD_NAME = "Console LogCleaner";

	private static long DELAY = 3600000; // 1 hour

	private long keepLogDaysInMilliseconds = 0;

	/**
	 * Create the log cleaner; it keeps rows for the engine's job log retention (s2s.log.days).
	 */
	public LogCleaner()
	{
		super(THREAD_NAME);
		setDaemon(true);
		this.log = Log.getLogFor(LogCleaner.class);
		int keepLogDays = FRPGlobals.getInstance().getJobLogKeepDays();
		keepLogDaysInMilliseconds = 1000L * 60 * 60 * 24 * keepLogDays;
	}

	public void interrupt()
	{
		stop_requested = true;
		super.interrupt();
	}

	public void run()
	{
		while (!stop_requested)
		{
			log.debug("Running console LogCleaner thread");
			Connection connection = null;
			try
			{
				Class.forName("org.hsqldb.jdbcDriver");
				connection = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_server.db", "sa", "");
				// A failure on one table, e.g. one not created yet, does not stop the others.
				for (int t = 0; t < TABLES.length; t++)
				{
					try
					{
						PreparedStatement cleanLogsStatement = connection.prepareStatement(QUERY_CLEAN_LOGS.format(TABLES[t]));
						cleanLogsStatement.setLong(1, keepLogDaysInMilliseconds);
						int deleted = cleanLogsStatement.executeUpdate();
						cleanLogsStatement.close();
						log.debug("Deleted " + deleted + " expired rows from " + TABLES[t][0]);
					}
					catch (Exception e)
					{
						log.debug("Cannot clean " + TABLES[t][0] + ": " + e.getMessage());
					}
				}
			}
			catch (Exception e)
			{
				log.debug(e.getMessage());
			}
			finally
			{
				try
				{
					if (connection != null)
						connection.close();
				}
				catch (Exception e)
				{
					log.debug(e.getMessage());
				}
			}
			try
			{
				sleep(DELAY);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
