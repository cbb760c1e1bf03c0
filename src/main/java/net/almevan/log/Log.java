/*
 * A thin wrapper over a log4j Logger for one class, with helpers for the calling thread's NDC
 * context stack and for rolling over the appender named "R". getLogFor makes a new wrapper on each
 * call, but log4j returns the same Logger for a given class.
 */
package net.almevan.log;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.RollingFileAppender;

public class Log {
	private Logger logger = null;

	protected Log(Class clazz) 
	{
		logger = Logger.getLogger(clazz);
		logger.getAllAppenders();
	}

	public static Log getLogFor(Class clazz) {
		return new Log(clazz);
	}
	
	public void pushContext(String ctx) 
	{
		// NDC is per thread, so the pushed context tags only events logged from this thread until
		// popContext or removeContext.
		NDC.push(ctx);
	}
	
	public void removeContext()
	{
		// Drops the calling thread's whole NDC stack, which close relies on.
		NDC.remove();
	}
	
	public void popContext()
	{
		NDC.pop();
	}

	public void debug(String s, Throwable t) {
		logger.debug(s, t);
	}

	public void debug(String s) {
		logger.debug(s);
	}
	
	public void fatal(String s) {
		logger.fatal(s);
	}	
	
	public void warn(String s) {
		logger.warn(s);
	}	
	
	public void info(String s) {
		logger.info(s);
	}	

	public void error(String s) {
		logger.error(s);
	}	
	
	public void close() 
	{
		removeContext();
	}

	/**
	 * Does nothing; the flag is ignored.
	 */
	public void enable_log(boolean b) {
	}

    public void log(String string) 
    {
        debug(string);
    }

    public org.apache.log4j.Logger getLogger() {
        return logger;
    }

    public void resetAppender() {
        RollingFileAppender appender = null;

        // The lookup tries the net.almevan.frp.config logger first and then the root logger; if
        // neither has an "R" appender, nothing happens, and an "R" of another appender type throws
        // ClassCastException.
        appender = (RollingFileAppender) org.apache.log4j.Logger.getLogger("net.almevan.frp.config").getAppender("R");
        if (appender == null) {
            appender = (RollingFileAppender) org.apache.log4j.Logger.getRoot().getAppender("R");
        }
        resetAppender(appender);
    }

    private void resetAppender(RollingFileAppender appender) {
        if (appender != null) {

            // Moves the current file into backups as the appender's MaxBackupIndex allows and
            // starts a new one.
            appender.rollOver();
        }
    }
}
