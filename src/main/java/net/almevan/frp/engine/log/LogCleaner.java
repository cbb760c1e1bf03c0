/*
 * Background thread that enforces the job-log retention period read from FRPGlobals, waiting an
 * hour between rounds. Each round deletes files under ./logs/txt whose last modification is older
 * than that period. It then runs the QUERY_CLEAN_LOGS pattern of
 * net.almevan.frp.config.log.indexers.LogCleaner against the LOGS and SUMMARY tables of the HSQLDB
 * file database that LogSender fills. The rounds continue until interrupt is called or the runtime
 * reports a pending stop.
 */
package net.almevan.frp.engine.log;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * This class periodically deletes log files from the file system.
 */
public class LogCleaner extends Thread
{
	/**
	 * Set by interrupt and checked before each round of run.
	 */
	private boolean stop_requested = false;
	
	private Log log = null;
	
	private static final String THREAD_NAME = "LogCleaner";
	
	private static long DELAY = 3600000; // 1 hour
	
	/**
	 * Retention period in milliseconds; files and rows older than this are removed.
	 */
	private long keepLogDaysInMilliseconds = 0;
	
	/**
	 * Create the log cleaner Class.
	 */
	public LogCleaner() 
	{
		super(THREAD_NAME);
    	this.log = Log.getLogFor(LogCleaner.class);
    	FRPGlobals globals = FRPGlobals.getInstance();
    	int keepLogDays = globals.getJobLogKeepDays();
    	// The 1000L literal makes the product long, so large day counts don't overflow int; 7 days
    	// gives 604,800,000 ms.
    	keepLogDaysInMilliseconds = 1000L * 60 * 60 * 24 * keepLogDays;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	public void interrupt() 
	{
		// Sets the flag that run checks before each round, then interrupts the thread as usual.
		stop_requested = true;
		super.interrupt();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		File txtDir = new File ("./logs","txt");
		Connection connection = null;
		while ((!FRPRuntime.isStopRequestPending()) && (!stop_requested))
		{
			log.debug("Running LogCleaner thread");
			try
			{
				cleanLogs (txtDir);
				connection = DriverManager.getConnection ("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
	    		// The pattern is filled with the table name and its time column, and the retention
	    		// is bound as parameter 1, so the query itself decides which rows count as
	    		// expired.
	    		PreparedStatement cleanLogsStatement = connection.prepareStatement (net.almevan.frp.config.log.indexers.LogCleaner.QUERY_CLEAN_LOGS.
	    				format (new Object [] {"LOGS","DATE"}));
	    		cleanLogsStatement.setLong (1, keepLogDaysInMilliseconds);
	    		cleanLogsStatement.execute ();
	    		cleanLogsStatement.close ();
	    		// SUMMARY is cleaned with the same pattern and the same retention.
	    		cleanLogsStatement = connection.prepareStatement (net.almevan.frp.config.log.indexers.LogCleaner.QUERY_CLEAN_LOGS.
	    				format (new Object [] {"SUMMARY","DATE"}));
	    		cleanLogsStatement.setLong (1, keepLogDaysInMilliseconds);
	    		cleanLogsStatement.execute ();
	    		cleanLogsStatement.close ();
	    		connection.close ();
	    		// Setting the field to null after the close leaves the finally block nothing to do
	    		// when the round succeeds.
	    		connection = null;
				// The pause sits inside the try, so a failure earlier in the round skips it and
				// the next round starts at once.
				Utils.pause(DELAY);
			} 
			catch (Exception e)
        	{
				// An InterruptedException ends the thread; any other error is only logged at debug
				// level.
				if(e instanceof InterruptedException)
					break;
        		else 
        			log.debug(e.getMessage());
			}
			finally
			{
				if (connection != null)
				{
					try
					{
						connection.close ();
					}
					catch (Exception e)
					{
						log.debug(e.getMessage());
					}
					connection = null;
				}
			}
		} 
	}

	/**
	 * Delete the expired log files in the given directory.
	 * @param a_directory
	 */
	private void cleanLogs (File a_directory)
	{
		// listFiles returns null when the directory is missing or can't be read, which ends the
		// pass quietly.
		File [] logFiles = a_directory.listFiles (new CustomFileFilter ());
		if (logFiles == null)
			return;
		for (int f = 0; f < logFiles.length; f++)
		{
			// The filter doesn't exclude subdirectories; deleting a non-empty one fails and is
			// only logged.
			if (logFiles [f].delete ())
				log.debug ("Deleted " + logFiles [f].getAbsolutePath ());
			else
				log.debug ("Unable to delete " + logFiles [f].getAbsolutePath ());				
		}
	}

	class CustomFileFilter implements FileFilter 
	{
		public boolean accept (File pathName) 
		{
			// Example: with 7 days kept, a file last modified 8 days ago is older than 604,800,000
			// ms and is deleted; with 0 days kept, any file modified before now qualifies.
			boolean isExpired = System.currentTimeMillis () - pathName.lastModified() > 
				keepLogDaysInMilliseconds;
			return isExpired;
		}
	}

}
