package net.almevan.log;

import net.almevan.frp.engine.log.LogSender;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Per-job rolling file appender. It takes only the events of its own run (NDC job_id_job_sequence,
 * as JobLauncher pushes it); of those, every level except DEBUG and INFO is also queued to
 * LogSender before being written to the file.
 */
public class JobAppender extends RollingFileAppender 
{
    private String _job_sequence;
    private String _job_id;
    private String _ndc_filter;    
    
	public JobAppender()
	{ 
	}
	
	public JobAppender(String job_id, String job_sequence)
	{
		_job_id = job_id;
		_job_sequence = job_sequence;
		_ndc_filter = _job_id + '_' + _job_sequence;
	}

	public void append(LoggingEvent event) 
	{
	    if (!_ndc_filter.equals(event.getNDC()))
	        return;
	    if (!event.getLevel().toString().equals("DEBUG") && !event.getLevel().toString().equals("INFO") )
	        {
	        LogSender.addLogSendRequest(event);
	        }
		super.append(event);
	}

	public String get_ndc_filter()
	{return _ndc_filter;}
	
	public synchronized void close()
	{
		super.close();
		super.closeWriter();
	}
}
