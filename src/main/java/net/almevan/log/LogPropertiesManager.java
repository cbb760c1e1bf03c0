/*
 * Reads the three Log4j properties files (helper, engine and management) from the classpath as raw
 * lines. It can list the log files that their appender File entries name, together with any
 * same-directory files whose names contain those names. It can also rewrite level tokens and
 * MaxFileSize values in each file, keeping a .bak copy first, and then reconfigure Log4j from the
 * engine file. It also reports the root logger's effective level and the TXT appender's maximum
 * size. A lazy singleton is offered, but the class keeps no per-instance state, and internal code
 * creates throwaway instances only to reach its Class object.
 */
package net.almevan.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.almevan.frp.engine.utils.Utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * Log4j properties file manager.
 */
public class LogPropertiesManager
{
    /** Management console Log4j properties file */
    public static final String MGMT_LOG4J_PROPERTY_FILE = "/frp_mgmt_log4j.properties";
    /**
     * Each resource name starts with "/", so Class.getResource resolves it from the classpath root
     * rather than from this class's package.
     */
    public static final String HELPER_LOG4J_PROPERTY_FILE = "/frp_helper_log4j.properties";
    public static final String ENGINE_LOG4J_PROPERTY_FILE = "/frp_engine_log4j.properties";
    /**
     * Appended to the full properties file path to name its backup, for example
     * "/opt/x/frp_engine_log4j.properties.bak"; each modification overwrites the previous backup.
     */
    public static final String BACKUP_EXTENSION = ".bak";
   
    /** Log */
    private static Log log = Log.getLogFor(new LogPropertiesManager().getClass());

    /**
     * Level names that isValidLevel accepts, compared ignoring case. Value tokens not listed here,
     * such as appender names like TXT, are left unchanged by modifyLevel.
     */
    public static final String[] LEVELS = {"DEBUG","WARN","INFO","ERROR"};
    
    private static LogPropertiesManager logPropertiesManager = null;

    private LogPropertiesManager()
    {
    }

    /**
     * Synchronized, so concurrent first calls still create and publish a single instance.
     */
    public static synchronized LogPropertiesManager getInstance()
    {
        if (logPropertiesManager == null)
            logPropertiesManager = new LogPropertiesManager();
        return logPropertiesManager;
    }
    /**
     * Returns false for a null name; a relative name is resolved against the process working
     * directory.
     */
    private boolean doesFileExist(String fileName)
    {
    	
    	if (fileName == null)
        	return false;
    	
    	File file = new File(fileName);
    	
        return file.exists();
    }
    
    /**
     * Copies the whole file through FileChannel.transferFrom, starting at position 0 and using the
     * source size. FileOutputStream truncates an existing target, so an older backup is replaced.
     * An IOException is logged and turned into false; errors from closing the streams are ignored.
     */
    private boolean backupFile(String originalName, String newName)
    {
    	FileInputStream originalStream = null;
    	FileOutputStream newStream = null;
    	try
    	{
	    	originalStream = new FileInputStream(originalName);
    		FileChannel inChannel = originalStream.getChannel();

	    	newStream = new FileOutputStream(newName);
    		FileChannel outChannel = newStream.getChannel();
		    
    		// A single transfer call covers the full source length read just before it.
    		outChannel.transferFrom(inChannel,0,inChannel.size());

    		inChannel.close();
		    outChannel.close();
		    
    	}
    	catch (IOException e)
    	{
    		log.error(e.getMessage());
    		return false;	
    	}
    	finally
    	{
    		try
    		{
    			if (originalStream != null)
    				originalStream.close();
    		}
    		catch (IOException e)
    		{
    		}
    		try
    		{
    			if (newStream != null)
    				newStream.close();
    		}
    		catch (IOException e)
    		{
    		}
    	}
    	
    	return true;
    }   	
	
    /**
     * Returns the stream's lines in order, with line terminators removed and decoded with the
     * platform default charset. It returns null if reading fails. Closing the reader in finally
     * also closes the supplied stream, so callers must not reuse it.
     */
    private ArrayList loadProperties(InputStream fileStream)
	{
        ArrayList fileContents = new ArrayList();
        BufferedReader bufferedReader = null;
        String record = null;

        try 
        {
         	InputStreamReader inReader = new InputStreamReader(fileStream);
        	bufferedReader = new BufferedReader(inReader);

           record = new String();

            // Read the file line by line
            
            while ( (record = bufferedReader.readLine()) != null) 
            {
            	fileContents.add(record);
            }

            // An empty stream yields an empty list rather than null, so callers treat it as a file
            // with no entries.
            return fileContents;
        	
        }
        
        catch (java.io.IOException ioe) 
        {
          log.error("Caught error reading logfile reason:" +ioe.getMessage());
          return null;
        }
        finally
        {
        	try
        	{
        		bufferedReader.close();
        	}
        	catch (Exception e)
        	{};
        }
	
	}

   /**
     * Get the log files configured in the Log4j properties files,
     * including rotated copies found next to them.
     * 
     * @return HashMap
     */
    public HashMap getLogFileList()
    {
    		// Values are collected in helper, engine, management order; a properties file that
    		// cannot be found or read is skipped.
    		ArrayList logs = new ArrayList();
    		
    		ArrayList properties;
    		
    		// Load helper console properties
    		
    		properties = getLog4jProperties(HELPER_LOG4J_PROPERTY_FILE);
    		if (properties != null)
    			logs.addAll(getMatchingRowValues(properties, "log4j.appender.", ".File"));
    		
  		// Load engine console properties
    		
    		properties = getLog4jProperties(ENGINE_LOG4J_PROPERTY_FILE);
    		if (properties != null)
    			logs.addAll(getMatchingRowValues(properties, "log4j.appender.", ".File"));
    		
    		// Load mgmt console properties
    		
    		properties = getLog4jProperties(MGMT_LOG4J_PROPERTY_FILE);
    		if (properties != null)
    			logs.addAll(getMatchingRowValues(properties, "log4j.appender.", ".File"));
    		
    		// Uniquefy the list
    		
    		HashMap uniqueLogs = new HashMap();
    		
    		// Go through the list of file names and determine if any backup log files exist
    		for (int i=0; i < logs.size(); i++)
    		{
    			String currentFileName = (String)logs.get(i);
    			log.debug("Looking for matches for filename " + currentFileName);
    			
    			File currentFile = new File(currentFileName);
    	        String completePath = currentFile.getPath();
    	        String fileName = currentFile.getName();
    	        // The directory part is everything before the first occurrence of the bare name.
    	        // Example: "logs/frp.log" gives name "frp.log", index 5 and path "logs/"; a bare
    	        // "frp.log" gives path "", which is searched as ".".
    	        int endOfPath = completePath.indexOf(fileName);
    	        String path = completePath.substring(0, endOfPath);
    	        log.debug("Seaching in " + path + " for files with "  + fileName);
    	        File directory = new File(path.length() == 0 ? "." : path);
    	        // The filter keeps names that contain the base name, ignoring case, so "frp.log"
    	        // matches "frp.log.1" and "FRP.LOG.bak". list returns null when the directory is
    	        // missing or unreadable, which the next check skips.
    	        String fileNames[] = directory.list(new LogsFilenameFilter(fileName));
    	        if (fileNames != null)
    	        {
    	        	// Each match is keyed by path plus name, for example "logs/frp.log.1". Files
    	        	// reached through several properties entries therefore collapse into one map
    	        	// entry, whose key and value are equal.
    	        	for (int j=0; j < fileNames.length; j++)
    	        	{
    	        		log.debug("Found file match with filename " + fileNames[j]);
    	        		// Add this file as a unique log file
    	        		uniqueLogs.put(path + fileNames[j], path + fileNames[j]);
    	        	}
    	        }
    		}

    		
    	// Empty when no properties file names a log file or no matching files exist on disk.
    	return uniqueLogs;
    }
    
    /**
     * Collects values whose key starts with startingString and ends with endingString. Example:
     * "log4j.appender.TXT.File=logs/frp.log" yields "logs/frp.log".
     */
    private ArrayList getMatchingRowValues(ArrayList properties, String startingString, String endingString)
    {
    	ArrayList results = new ArrayList();
    	
    	for (int i = 0; i < properties.size(); i++)
    	{
    		String currentLine = (String)properties.get(i);
   			String [] lineComponents = null;
			
			// Splitting on every "=" means a value containing "=" is cut at the first one. Spaces
			// are not trimmed, so "log4j.appender.TXT.File = x" has a key ending in a space and
			// does not match.
			lineComponents = currentLine.split("=");
			if ((lineComponents[0].endsWith(endingString)) && 
		  		(lineComponents[0].startsWith(startingString))) 
		    {
				results.add(lineComponents[1]);
		    }
    	}
    	
    	return results;
    }
    
    private ArrayList getLog4jProperties(String propsFilename)
    {
        // Returns null, after logging, when the resource is absent or its lines cannot be read.
        InputStream logStream = new LogPropertiesManager().getClass().getResourceAsStream(propsFilename);
        ArrayList properties = null;
        
        if (logStream == null) 
        {
          log.error("Cannot find log4j.properties file in the classpath");
          return null;
        }
        else
        {
        	properties = loadProperties(logStream);
        	
        	if (properties == null)
        	{
        		log.error("Cannot load properties from log4j.properties file");
                return null;
           	}
        }
        
        return properties;
    }
    
    /**
     * Files are rewritten in engine, helper, management order. An exception stops the sequence,
     * and files already written stay changed.
     */
    public void modifyPropertiesFiles(String level, String fileSize) throws Exception
    {
    	// Modify engine properties file
    	modifyPropertiesFile(ENGINE_LOG4J_PROPERTY_FILE, level, fileSize);
    	// Modify helper properties file
    	modifyPropertiesFile(HELPER_LOG4J_PROPERTY_FILE, level, fileSize);
    	// Modify mgmt properties file
    	modifyPropertiesFile(MGMT_LOG4J_PROPERTY_FILE, level, fileSize);
    	    	
    	// Only the engine file is reapplied to the running Log4j configuration here.
    	URL fileURL = new LogPropertiesManager().getClass().getResource(ENGINE_LOG4J_PROPERTY_FILE);
    	PropertyConfigurator.configure(fileURL);
    }
        
    public void modifyPropertiesFile(String fileName, String level, String fileSize) throws Exception
    {
        ArrayList properties;
        
        // The URL is needed to find the file on disk, because the file is rewritten in place; the
        // resource must therefore be a plain file rather than a packed archive entry.
        URL fileURL = getClass().getResource(fileName);
        if (fileURL == null) 
        {
          log.error("Cannot find " + fileName + " file in the classpath");
          throw new Exception("Cannot find " + fileName + " file in the classpath");
        }
    	
        // Get the stream
        InputStream logStream = new LogPropertiesManager().getClass().getResourceAsStream(fileName);
        if (logStream == null) 
        {
          log.error("Cannot find " + fileName + " file in the classpath");
          throw new Exception("Cannot find " + fileName + " file in the classpath");
        }
        
        // The stream was opened only to confirm the resource is readable. Next, the URL's file
        // part goes through URI.getPath, which decodes escapes such as "%20" into spaces before
        // the path is opened with FileInputStream.
        logStream.close();

        // Turn the resource URL into a file system path

        fileName = new URI(fileURL.getFile()).getPath();
    	
        // Load the properties

        properties = loadProperties(new FileInputStream(fileName));
 
        // Both edits that follow change this line list in place; their boolean results are not
        // checked before the backup and the write.
        if (properties == null) 
        {
          log.error("Cannot load properties from " + fileName + " file");
          throw new Exception("Cannot load properties from " + fileName + " file");
        }
      	
    	// Create some exclusion paths
    	ArrayList excludeList = new ArrayList();
    	// Keys that exactly equal an entry here keep their level; child loggers and keys with
    	// trailing spaces do not match.
    	excludeList.add("log4j.logger.org.mortbay");
    	excludeList.add("log4j.logger.net.almevan.frp.config.web.Controller");
    	excludeList.add("log4j.logger.net.almevan.frp.config.configuration.ConfigurationFactory");
    	excludeList.add("log4j.logger.net.almevan.frp.config.model.ModelFactory");
    		    	
    	// Modify the level 
    	
    	modifyLevel(properties, excludeList, level);
    	
        // Modify the file size
     	       	
    	modifyFileSize(properties, fileSize);
    	    	    	
        // Now backup the original property file
    	
    	if (backupFile(fileName, fileName + BACKUP_EXTENSION) == false)
    	{
    		// Thrown before saveProperties, so the file on disk keeps its previous contents and
    		// the edited lines are discarded.
    		throw new Exception("Cannot create a backup for " + fileName);
    	}
    		
     	// Now write the file
    	
		saveProperties(properties,  fileName);  	
    }
       
    /**
     * Truncates and rewrites the file with the platform line separator and charset. PrintWriter
     * does not throw from println, so the catch mainly sees failures to open the file, which are
     * logged and rethrown.
     */
    private void saveProperties(ArrayList properties, String fileName) throws Exception
	{
    	PrintWriter out = null;
    	
    	try
    	{
           out = new PrintWriter(new FileOutputStream(fileName));
           
           for (int i=0; i < properties.size(); i++)
           {
     	      String currentLine = (String)properties.get(i);
		      out.println(currentLine);
  	       }
    	}
    	catch (Exception e)
    	{
    		log.error(e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		if (out != null)
    		{
	    		try
	    		{
	    			out.close();
	    		}
	    		catch (Exception e)
	    		{
	    			log.error(e.getMessage());
	    		}
    		}
    	}
	}
    
    /**
     * testMe must not be null; surrounding spaces count, so " INFO" is not accepted.
     */
    private boolean isValidLevel(String testMe)
    {
    	for (int i=0; i < LEVELS.length; i++)
    	{
    		if (testMe.compareToIgnoreCase(LEVELS[i]) == 0)
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Works on every line, not only logger lines, that splits into exactly two parts on "=". The
     * value is split on "," by Utils.makeList, each token that is a level name is replaced by the
     * lower-cased new level, and the tokens are joined again with ", ". Example: with newLevel
     * "ERROR", a token "WARN" becomes "error". newLevel itself is not checked against LEVELS.
     */
    private boolean modifyLevel(ArrayList properties, ArrayList excludeList, String newLevel)
   	{
    	
   		for (int i=0; i < properties.size(); i++)
   		{
    		  String currentLine = (String)properties.get(i);
    		  String[] lineParts = currentLine.split("=");
    		  // String.split drops trailing empty strings, so "key=" yields one part and is
    		  // skipped, as are comments and blank lines without "=".
    		  if ((lineParts != null) && (lineParts.length == 2))
    		  {
    			  String propertyName = lineParts[0];
    			  // Make sure this property isn't on the exclude list
    			  if (!excludeList.contains(propertyName))
    			  {
	    			  String propertyValue = lineParts[1];
	    			  // Only a whitespace-only value reaches the else branch, which returns false
	    			  // and leaves the remaining lines unprocessed.
	    			  if (propertyValue != null && (!propertyValue.trim().equals("")))
	    			  {
	    				  // Replace every valid level in the value with the new one
	    				  List levels = Utils.makeList(propertyValue, ",");
	    				  for (int argNumber = 0; argNumber < levels.size(); argNumber++)
	    				  {
	    					  String currentLevel = (String)levels.get(argNumber);
	    					  if (isValidLevel(currentLevel))
	    					  {
	    						levels.set(argNumber, newLevel.toLowerCase());
	    					  }
	    				  }
	    				  	
	    				  String resultString = Utils.list2String(levels, ", ");
	    				  
	    				  String newLine = new StringBuffer().append(propertyName).append("=").append(resultString).toString();
		   			  	  properties.set(i, newLine);
	    			  }
	    			  else
	    			  {
	    				  // If the value is NULL or empty return an error
	    				  return false;
	    			  }
    			  }
    		  }
    	}
    		
    	return true;
   	}
   	
   	/**
   	 * Every line whose text before the first "=" ends with ".MaxFileSize" is rewritten, without
   	 * regard to the exclude list. Example: "log4j.appender.TXT.MaxFileSize=5MB" with "10MB"
   	 * becomes "log4j.appender.TXT.MaxFileSize=10MB". fileSize is not validated, and the method
   	 * returns true in every case.
   	 */
   	private boolean modifyFileSize(ArrayList properties, String fileSize)
   	{
   		
   		for (int i=0; i < properties.size(); i++)
   		{
   			String currentLine = (String)properties.get(i);
   			String [] lineComponents = null;
			
			lineComponents = currentLine.split("=");
			if (lineComponents[0].endsWith(".MaxFileSize"))
        	{
	   			String newLine = new StringBuffer().append(lineComponents[0]).append("=").append(fileSize).toString();
	   			  
	   			// Replace this line in the array list
	   			properties.set(i, newLine);
    		}
    	}
    		
    	return true;
   	}

   	/**
     * Returns log
     * priority.
     *
     * @return String
     */
    public String getLogPriority()
    {
    	    // Reads the running configuration rather than the files, for example "DEBUG".
    	    Level level = Logger.getRootLogger().getEffectiveLevel();
    	    return level.toString().toUpperCase();
    }
    
  	/**
     * Returns log file size.
     *
     * @return String
     */
    public String getLogFileSIze()
    {
    	    // Requires the root logger to have a RollingFileAppender named TXT. The result is in
    	    // bytes, so a "10MB" setting gives "10485760".
    	    RollingFileAppender appender = (RollingFileAppender)Logger.getRootLogger().getAppender("TXT");
    	    long fileSize = appender.getMaximumFileSize();
    	    return Long.toString(fileSize);
    }
    
}
