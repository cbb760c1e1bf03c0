/*
 * Stores log4j events and job summaries as serialized objects in the LOGS and SUMMARY tables of a
 * local HSQLDB file database, and forwards them to the configuration server from a background
 * thread. Producers call the static add methods, each of which opens a connection and inserts one
 * row stamped with the current time; createTables must have run first. Between five-second pauses,
 * run reads every stored row and PUTs them all as one serialized map to /s2s/config/AddLog.do,
 * trying the server's IP address first and then its host name. Once a response arrives, it deletes
 * only the rows no newer than those it read.
 */
package net.almevan.frp.engine.log;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.almevan.frp.config.multicast.receiver.ConfigurationServer;
import net.almevan.frp.config.multicast.receiver.HTTPPost;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.Summary;
import net.almevan.log.Log;

import org.apache.log4j.spi.LoggingEvent;

/**
 * This class sends log messages and job summaries to configuration server
 * over HTTP/PUT connection
 */
public class LogSender extends Thread 
{

  /**
   * Set by interrupt; run stops only when both this flag and the runtime stop request are set.
   */
  private boolean stop_requested = false;
  private Log log = Log.getLogFor (this.getClass());
  
  /**
   * Values are bound in table column order: the object for OBJ, then System.currentTimeMillis for
   * DATE.
   */
  private static final String INSERT_SUMMARY_ENTRY = 
  	"INSERT INTO SUMMARY " +
    " VALUES(?,?)";

  private static final String INSERT_LOG_ENTRY = 
  	"INSERT INTO LOGS " +
    " VALUES(?,?)";
  
  /**
   * SELECT * yields OBJ and then DATE, which sendLog reads as columns 1 and 2.
   */
  private static final String FETCH_LOG_ENTRIES = 
  	"SELECT * FROM LOGS";

  private static final String FETCH_SUMMARY_ENTRIES = 
  	"SELECT * FROM SUMMARY";

  /**
   * sendLog runs these deletes only with WHERE DATE <= ? appended, bounded by the newest row it
   * read.
   */
  private static final String DELETE_LOG_ENTRIES = 
  	"DELETE FROM LOGS";

  private static final String DELETE_SUMMARY_ENTRIES = 
  	"DELETE FROM SUMMARY";

  /**
   * The tables of logs/db/frp_engine.db: a serialized event or summary and its insert time, which
   * LogCleaner compares with the retention.
   */
  private static final String[] TABLES = {"LOGS", "SUMMARY"};
  
  public LogSender ()
  {
    super ("LogSender");
  }
  
  /**
   * Creates the tables that are absent, at the engine's start, before any thread uses them.
   */
  public static void createTables () throws SQLException
  {
    Connection connection = DriverManager.getConnection ("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
    try
    {
      // A lookup of the exact uppercase name finds an existing table, so later starts create
      // nothing; OBJ OTHER holds a Java object and DATE holds the insert time in milliseconds.
      for (int i = 0; i < TABLES.length; i++)
        if (!connection.getMetaData ().getTables (null, null, TABLES [i], null).next ())
          connection.createStatement ().execute ("CREATE CACHED TABLE " + TABLES [i] + " (OBJ OTHER, DATE BIGINT)");
    }
    finally
    {
      // Closed in finally, so a failed CREATE does not leave the connection open.
      connection.close ();
    }
  }

  /**
   * Queues one event for sending; every failure is logged and swallowed, so the caller never sees
   * an error and the event is simply not stored.
   */
  public static void addLogSendRequest (LoggingEvent event) 
  {
    Connection connection = null;
    try 
    {
      connection = DriverManager.getConnection ("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
      PreparedStatement pst = connection.prepareStatement (INSERT_LOG_ENTRY);
      // setObject stores the event serialized in the OTHER column, which requires a Serializable
      // value.
      pst.setObject (1, event);
      pst.setLong (2, System.currentTimeMillis ());
      pst.execute ();
    }
    catch (Exception e)
    {
    	Log.getLogFor(LogSender.class).error (e.getMessage ());
    }
    finally
    {
    	try
    	{
    		if ((connection != null) && (!connection.isClosed()))
    			connection.close();
    	}
    	catch (SQLException e)
    	{
    		Log.getLogFor(LogSender.class).error (e.getMessage ());
    	}
    }
  }

  /**
   * Same as addLogSendRequest, but for the SUMMARY table.
   */
  public static void addSummarySendRequest (Summary summary) 
  {
    Connection connection = null;
    try 
    {
      connection = DriverManager.getConnection ("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
      PreparedStatement pst = connection.prepareStatement (INSERT_SUMMARY_ENTRY);
      pst.setObject (1, summary);
      pst.setLong (2, System.currentTimeMillis ());
      pst.execute ();
    }
    catch (Exception e)
    {
    	Log.getLogFor(LogSender.class).error (e.getMessage ());
    }
    finally
    {
    	try
    	{
    		if ((connection != null) && (!connection.isClosed()))
    			connection.close();
    	}
    	catch (SQLException e)
    	{
    		Log.getLogFor(LogSender.class).error (e.getMessage ());
    	}
    }
  }

  /**
   * send logs and summaries to configuration server via HTTP/PUT
   */
  public void run ()
  {
    for (;;)
    {
      // Both flags must be set to leave the loop; an interrupt on its own surfaces as an
      // InterruptedException from sleep, which is logged, and the loop goes on.
      if ((FRPRuntime.isStopRequestPending ()) && (stop_requested))
        break;
      Connection con = null;
      try 
      {
        ConfigurationServer cfgsrv = ConfigurationServer.getInstance ();
        String host = cfgsrv.getHost ();
        int port = cfgsrv.getPort ();
        String ip = cfgsrv.getIpAddress ();
        con = DriverManager.getConnection ("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
        // A false result means the send failed, so it is repeated through the host name; a true
        // result, including the case with nothing to send, skips that retry.
        if (!sendLog (ip, port, con))
        {
        	sendLog (host, port, con);
        }
        // A failure before this line skips the pause, so the next round begins at once.
        Thread.sleep (5000);
      }
      catch (Exception e)
      {
        log.debug ("",e);
      }
      finally
      {
      	try
      	{
      		if ((con != null) && (!con.isClosed()))
      			con.close();
      	}
      	catch (SQLException e)
      	{
      		log.error (e.getMessage ());
      	}
      }
      
    }
  }
  
  private boolean sendLog (String hostname, int port, Connection con) 
  {
  	boolean status = false;
  	try
  	{
  		Map map = new HashMap ();
  		// -1 marks a table that wasn't read or had no rows, and it skips that table's delete
  		// later.
  		long logsUpTo = -1;
  		long summariesUpTo = -1;
    	// Each table is read in its own try, so a failure on one still lets the other be sent.
    	try
    	{
    		PreparedStatement pst = con.prepareStatement (FETCH_LOG_ENTRIES);
    		pst.execute ();
    		ResultSet resultSet = pst.getResultSet ();
    		List logList = new ArrayList ();
    		long last = -1;
    		while (resultSet.next ()) 
    		{
    			LoggingEvent event = (LoggingEvent) resultSet.getObject (1);
	    		logList.add (event);
	    		// The newest DATE read becomes the upper bound of the later delete.
	    		last = Math.max (last, resultSet.getLong (2));
	    	}
    		logsUpTo = last;
    		if (logList.size() > 0)
    			map.put ("LOGS", logList);
    	}
    	catch (Exception e)
    	{
    		Log.getLogFor(LogSender.class).error (e.getMessage ());
    	}
    	try
    	{
    		PreparedStatement pst = con.prepareStatement (FETCH_SUMMARY_ENTRIES);
    		pst.execute ();
    		ResultSet resultSet = pst.getResultSet ();
    		List summaryList = new ArrayList ();
    		long last = -1;
    		while (resultSet.next ()) 
    		{
    			Summary s = (Summary) resultSet.getObject (1);
	    		summaryList.add (s);
	    		last = Math.max (last, resultSet.getLong (2));
	    	}
    		summariesUpTo = last;
    		if (summaryList.size() > 0)
    			map.put ("SUMMARIES", summaryList);
    	}
    	catch (Exception e)
    	{
    		Log.getLogFor(LogSender.class).error (e.getMessage ());
    	}
    	// With nothing stored, success is reported without contacting the server; HOST is added
    	// only after this check, so it alone never triggers a send.
    	if(map.size()==0)
    	{
    		return true;
    	}
    	ConfigurationServer localInstance = ConfigurationServer.getInstance ();
    	String protocol = localInstance.getProtocol();

    	URL url = null;
    	
    	// For https the port is left out, so the URL uses that protocol's default port; otherwise
    	// the configured port is used.
    	if ("https".equalsIgnoreCase (protocol))
    	{
        	url = new URL (protocol,hostname,"/s2s/config/AddLog.do");
    	}
    	else
    	{
    		url = new URL (protocol,hostname,port,
                "/s2s/config/AddLog.do");
    	}
      HttpURLConnection conn = (HttpURLConnection)url.openConnection ();
      if ("https".equalsIgnoreCase (protocol))
      {
    	  // HTTPPost prepares the https connection before any request data is written.
    	  HTTPPost.prepareHttpsConnection ((HttpsURLConnection)conn);
      }
      FRPGlobals frpglb = FRPGlobals.getInstance ();
      conn.addRequestProperty("User-Agent",frpglb.getUserAgent());
      conn.setDoInput (true);
      conn.setDoOutput (true);
      // The body is a Java-serialized map with keys LOGS, SUMMARIES and HOST, so the receiver
      // needs LoggingEvent and Summary classes to read it.
      conn.setRequestMethod ("PUT");
      ObjectOutputStream oos = new ObjectOutputStream (conn.getOutputStream());
      
      // identify the sending host
      map.put ("HOST", FRPRuntime.getHostname());
      oos.writeObject (map);
      oos.flush ();
      oos.close();
      // getInputStream throws for an HTTP error status, which skips the deletes below and makes
      // the method return false.
      InputStream is = conn.getInputStream ();
      byte [] b = new byte [128];
      StringBuffer sb = new StringBuffer ();
      int n = 0;
      while ((n=is.read (b,0,128)) > 0)
        sb.append (new String (b,0,n));
      // The sent rows are removed only after a response was read, so a failed send keeps the rows
      // for the next attempt.
      if (logsUpTo >= 0)
      {
        // Example: if rows stamped 1000 and 1500 were sent, DATE <= 1500 removes them, while a row
        // inserted at 1600 during the send stays for the next round.
        PreparedStatement del = con.prepareStatement (DELETE_LOG_ENTRIES + " WHERE DATE <= ?");
        del.setLong (1, logsUpTo);
        del.execute();
      }
      if (summariesUpTo >= 0)
      {
        PreparedStatement del = con.prepareStatement (DELETE_SUMMARY_ENTRIES + " WHERE DATE <= ?");
        del.setLong (1, summariesUpTo);
        del.execute();
      }
      // Reached only after the PUT, the response read and the deletes have all succeeded.
      status = true;
  	}
  	catch (Exception e)
  	{
  		log.error(e.getMessage ());
  	}
    return status;
  }

  /* (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	public void interrupt() 
	{
		// Interrupting wakes a sleeping run; whether run then exits depends on the condition
		// checked at the top of its loop.
		stop_requested = true;
		super.interrupt();
	}
}
