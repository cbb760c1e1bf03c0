/*
 * Gives each job run its own text log file. getJobLog builds a Log on the log4j logger named after
 * JobLog and attaches a JobAppender that writes ./logs/txt/<prefix><id>_<sequence>.txt, plus the
 * shared "RE" appender when net.almevan has one. Every JobLog shares that one logger, so the
 * appenders of all open jobs sit on it together, and the filter in each JobAppender keeps each
 * file to its own run. close detaches and closes the appenders this instance added.
 */
package net.almevan.log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.almevan.frp.engine.FRPGlobals;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class JobLog extends Log {
	/**
	 * Public and mutable, and read on each getJobLog call, so a change affects only files created
	 * afterwards.
	 */
	public static String JOB_LOG_PREFIX = "";
	private org.apache.log4j.Logger job_logger = null;
	private String job_id = null;
	private String job_sequence = null;
	/**
	 * Holds the JobAppenders this instance attached to the shared logger, so close can remove only
	 * those.
	 */
	private List appender_list = new ArrayList();
	
	private static File _ftxt;

	private String _summary_path;

	private static synchronized void makeDirStruct()
	{
	    // The path is relative to the process working directory; mkdirs also creates ./logs when
	    // it is missing.
	    _ftxt = new File("./logs", "txt"); //$NON-NLS-1$
		if(!_ftxt.exists())
		{
			_ftxt.mkdirs();
		}
	}
	
	private JobLog(String job_id, String job_sequence) 
	{
		// The class is loaded once and cached in jobLogClass; because the logger is always named
		// after JobLog, every instance gets the same log4j Logger.
		super(jobLogClass == null ? (jobLogClass = loadClass("net.almevan.log.JobLog")) : jobLogClass); //$NON-NLS-1$
		this.job_id = job_id;
		this.job_sequence = job_sequence;
	}

	public static synchronized JobLog getJobLog(String job_id, String job_sequence) 
	{
		JobLog log = new JobLog(job_id, job_sequence);	
		
		// A new instance always has job_logger null, so this block runs on every call.
		if(log.job_logger == null)
		{
		    makeDirStruct();
			org.apache.log4j.Logger m_logger = log.getLogger();

			// For example, id 42 and sequence 3 give ./logs/txt/<prefix>42_3.txt.
			File f = new File(_ftxt, JOB_LOG_PREFIX + job_id + "_" + job_sequence + ".txt"); //$NON-NLS-1$
	        JobAppender job_dtl_appender2 = new JobAppender(job_id, job_sequence);				 
	        job_dtl_appender2.setFile(f.getAbsolutePath());
	        // Append false truncates an earlier file for the same id and sequence; with
	        // MaxBackupIndex 0, a file that reaches the size limit is truncated instead of rolled
	        // into backups.
	        job_dtl_appender2.setAppend(false);
            job_dtl_appender2.setMaxBackupIndex(0);
	        job_dtl_appender2.setMaxFileSize(FRPGlobals.getInstance().getMaxJobLogSize());
			PatternLayout layout2 = new PatternLayout();
			layout2.setConversionPattern("%d %5p [%t] - %m%n");
			job_dtl_appender2.setLayout(layout2);
			// activateOptions opens the file with the settings above, so it must come after them.
			job_dtl_appender2.activateOptions();
			m_logger.addAppender(job_dtl_appender2);

            log.appender_list.add(job_dtl_appender2);
	        // RE is not added to appender_list, so close leaves it attached; log4j ignores adding
	        // the same appender to a logger a second time.
	        Appender RE = org.apache.log4j.Logger.getLogger("net.almevan").getAppender("RE"); //$NON-NLS-1$
	        if(RE != null) 
            {
              m_logger.addAppender(RE);
            }
			log.job_logger = m_logger;			
			log._summary_path = f.getAbsolutePath();
		}
		
		return log;
	}

	public void close()
	{close(this);}    
	/**
	 * Shares the class lock with getJobLog, so attaching and detaching appenders on the shared
	 * logger never interleave.
	 */
	private synchronized static void close(JobLog jlog)
	{
		Iterator i = jlog.appender_list.iterator();
		while(i.hasNext())
		{
			Appender a = (Appender)i.next();
			a.close();
			// Only this job's appenders are removed; those of other open jobs stay on the shared
			// logger.
			jlog.getLogger().removeAppender(a);
		}
        jlog.appender_list.clear();
		
		jlog.job_logger = null;
		jlog.job_id = null;
		jlog.job_sequence = null;
	}

	public String getSummaryFile()
	{return _summary_path;}

	public void error(String s) 
	{
		super.error(s);
	}

	public void info(String s) 
	{
		super.info(s);
	}

    static Class jobLogClass;
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the constructor's super call needs
     * no try.
     */
    static Class loadClass(String className) 
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
