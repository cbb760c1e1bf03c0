package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.JobValidator;
import net.almevan.log.Log;

public class EditJobFreqActionHandler implements ActionHandler
 {
 Log       log = Log.getLogFor(this.getClass());


/**
 * Interprets actions from the edit_job_freq.jsp page.
 *
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1
 * @param httpSession
 * @return Returns a map that will be passed to the JSP engine under the name "request_results".
 * @throws ConfigException
 */
@Override
public Map  action(Map      requestParams,
                    HttpSession  httpSession) throws ConfigException
{
 Map    retVal = new HashMap();

 if (requestParams.get("action") != null)
  {
  String action = requestParams.get("action").toString().trim();
  JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
  if (action.equalsIgnoreCase("finish"))
   {
    jobStruct.save();

	// block caching for this job, until after the next polling load cycle

    Map status = new HashMap();
    status.put("STATUS", "Initializing");
    status.put("NEXT_REPL", ""); // we will not attempt to figure out the actual next replication time, but use the results of the next polling load instead
    JobStatus.getInstance().setStatus(jobStruct.getJob_key(), status);
   }
  else if (action.equalsIgnoreCase("next")) // page has already been verified, nothing more to do here
    ;
  }
 return retVal;
 }

/**
 * Interprets user input from edit_job_freq.jsp
 * @return Returns null if verified ok, otherwise an array of fields with error messages (or "" in a particular array position to identify a general error message).
 * 
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1
 * @param httpSession
 */

@Override
public Object   verify(Map  requestParams,
                      HttpSession   httpSession)
{
  Object retVal   = null;
  Configurator configurator = Configurator.getInstance();
  Locale locale   = configurator.getLocale();

  ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);
  JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
  if (requestParams.get("action") != null)
  {
   String action = requestParams.get("action").toString().trim();
   String JobStartYear = (String) requestParams.get("job_start_year");
   JobStartYear = JobStartYear == null ? "0" : JobStartYear;
   String JobStartMonth = (String) requestParams.get("job_start_month");
   JobStartMonth = JobStartMonth == null ? "0" : JobStartMonth;
   String JobStartDay = (String) requestParams.get("job_start_day");
   JobStartDay = JobStartDay == null ? "0" : JobStartDay;
   String JobStartAmPm = (String) requestParams.get("job_start_ampm");
   JobStartAmPm = JobStartAmPm == null ? "0" : JobStartAmPm;
   String JobStartHour = (String) requestParams.get("job_start_hour");
   JobStartHour = JobStartHour == null ? "0" : JobStartHour;
   String JobStartMin = (String) requestParams.get("job_start_min");
   JobStartMin = JobStartMin == null ? "0" : JobStartMin;
   String JobRunExecution = (String) requestParams.get("job_run_exception");
   String JobExceptStartAmPm = (String) requestParams.get("job_except_start_ampm");
   JobRunExecution = JobRunExecution == null ? "N" : JobRunExecution;
   JobExceptStartAmPm = JobExceptStartAmPm == null ? "" : JobExceptStartAmPm;
   String JobExceptStartHour = (String) requestParams.get("job_except_start_hour");
   JobExceptStartHour = JobExceptStartHour == null ? "0" : JobExceptStartHour;
   String JobExceptStartMin = (String) requestParams.get("job_except_start_min");
   JobExceptStartMin = JobExceptStartMin == null ? "0" : JobExceptStartMin;
   String JobExceptEndAmPm = (String) requestParams.get("job_except_end_ampm");
   JobExceptEndAmPm = JobExceptEndAmPm == null ? "" : JobExceptEndAmPm;
   String JobExceptEndHour = (String) requestParams.get("job_except_end_hour");
   JobExceptEndHour = JobExceptEndHour == null ? "0" : JobExceptEndHour;
   String JobExceptEndMin = (String) requestParams.get("job_except_end_min");
   JobExceptEndMin = JobExceptEndMin == null ? "0" : JobExceptEndMin;
   String jobExceptDurationHour = (String) requestParams.get("job_except_duration_hour");
   jobExceptDurationHour = jobExceptDurationHour == null ? "0" : jobExceptDurationHour;
   String jobExceptDurationMin = (String) requestParams.get("job_except_duration_min");
   jobExceptDurationMin = jobExceptDurationMin == null ? "0" : jobExceptDurationMin;
   String JobFreqType = (String) requestParams.get("job_freq_type");
   String JobRepeatHourMin = (String) requestParams.get("job_repeat_hourmin");
   JobRepeatHourMin = JobRepeatHourMin == null ? "" : JobRepeatHourMin;
   String JobRepeatFreq = (String) requestParams.get("job_repeat_freq");
	JobRepeatFreq = JobRepeatFreq == null ? "" : JobRepeatFreq;

   if (JobFreqType != null)
   {
    jobStruct.setJob_start_year(JobStartYear);
    jobStruct.setJob_start_month(JobStartMonth);
    jobStruct.setJob_start_day(JobStartDay);
    jobStruct.setJob_start_ampm(JobStartAmPm);
    jobStruct.setJob_start_hour(JobStartHour);
    jobStruct.setJob_start_min(JobStartMin);
    jobStruct.setJob_run_exception(JobRunExecution);
    jobStruct.setJob_except_start_ampm(JobExceptStartAmPm);
    jobStruct.setJob_except_start_hour(JobExceptStartHour);
    jobStruct.setJob_except_start_min(JobExceptStartMin);
    jobStruct.setJob_except_end_ampm(JobExceptEndAmPm);
    jobStruct.setJob_except_end_hour(JobExceptEndHour);
    jobStruct.setJob_except_end_min(JobExceptEndMin);
    jobStruct.setJob_except_duration_hour(jobExceptDurationHour);
    jobStruct.setJob_except_duration_min(jobExceptDurationMin);
    Map jobRunMap = new HashMap();
    for (int i = 1; i < 8; i++)
    {
     String key = new StringBuffer().append("job_run_on_").append(i).toString();
     if (requestParams.containsKey(key))
     {
      String value = (String) requestParams.get(key);
      jobRunMap.put(key, value);
     }
    }
    jobStruct.setJob_run_on(jobRunMap);
    jobStruct.setJob_freq_type(JobFreqType);
    jobStruct.setJob_repeat_hourmin(JobRepeatHourMin);
    jobStruct.setJob_repeat_freq(JobRepeatFreq);
   }// if JobFreqType != null

   if (action.equalsIgnoreCase("finish"))
   {
    if (jobStruct.getJob_active().equalsIgnoreCase("Y"))
    {
	 // If job is active, make sure nothing else is wrong before proceeding
	 
    	log.debug("Validating Job");
    	// Create the job validator class for verification
    
    	String local_lan_id = ConfigurationFactory.getInstance().getConfiguration().getGlobal().getLAN_ID();
    	String srcLanID = jobStruct.getSrc_LanID();
    	String srcCompID = jobStruct.getSrc_CompID();
    	ComputerMaster srcComp = FRPRuntime.getComputerMaster(srcLanID, srcCompID);
    
    	String dstLanID = jobStruct.getDst_LanID();
    	String dstCompID = jobStruct.getDst_CompID();
    	ComputerMaster dstComp = FRPRuntime.getComputerMaster(dstLanID, dstCompID);
    
    	JobValidator jobValidator=new JobValidator (srcComp,
    		 									  dstComp,
                                                  jobStruct.getSrc_password(true),
                                                  jobStruct.getDst_password(true), 
                                                  jobStruct.getSrc_share_key(),
 												  jobStruct.getDst_share_key(), 
 												  jobStruct.getSrc_sourcepath(),
 												  jobStruct.getDst_sourcepath(),
 												  jobStruct.getJob_type().trim().charAt(0));
    
    	String connectionIP = jobStruct.getConnectionIP();
    	String connectionPort = jobStruct.getConnectionPort();
        if (connectionIP == null)
            connectionIP = "";

        if (connectionPort == null)
            connectionPort = "";

    	if (!"".equals(connectionIP) && !"".equals(connectionPort))
    	{
    	 String replicationInitiator = jobStruct.getReplication_initiator();
         if (replicationInitiator == null || "".equalsIgnoreCase(replicationInitiator))
         {
             retVal = bundle.getString("editjobadv.initiator_reqd");
             return retVal;
         }

         int port = 0;
         try { port = Integer.parseInt(connectionPort); } catch (Exception e) { retVal = bundle.getString("editjobadv.invalid_port"); return retVal; }
         jobValidator.set_connection_ip(connectionIP);
         jobValidator.set_connection_port(port);
         if ("A".equalsIgnoreCase(replicationInitiator))
         {
             if (!local_lan_id.equalsIgnoreCase(srcLanID))  
                 retVal = bundle.getString("editjobadv.initiator_not_local");
         }
         else
         {
             if (!local_lan_id.equalsIgnoreCase(dstLanID))  
                 retVal = bundle.getString("editjobadv.initiator_not_local");
         }
         if (retVal != null)
             return retVal;
         
         retVal = jobValidator.validateJob("A".equalsIgnoreCase(replicationInitiator));
    	}
    	else
    	{
            String a_connects = "A";
    	        if (!local_lan_id.equalsIgnoreCase(srcLanID)) 
                    a_connects = "B";

            retVal = jobValidator.validateJob(a_connects.equals("A"));	     
            if (retVal == null)
            {
                // If no error detected above, patch up requested params with the correct values
                jobStruct.setReplication_initiator(a_connects);
                jobStruct.setConnectionIP("");
                jobStruct.setConnectionPort("");
                requestParams.put("connection_ip",   "");
                requestParams.put("connection_port", "");
                requestParams.put("replication_initiator", a_connects);  
            } 
    	}
    } // if (jobStruct.getJob_active().equalsIgnoreCase("Y"))
   } // if ("finish") ...	
  } // if (requestParams.get("action") != null)

  if (retVal == null)
      jobStruct.setScheduleVerified(true);

  return retVal;
}

}
