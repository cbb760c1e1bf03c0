package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.config.web.JobStruct;
import net.almevan.log.Log;

/**
 * Interpret the user's request from edit_job_errors.jsp. Enable all replications to which this Job pertains if 
 * user presses Confirm button, and get the job ready for replication by initializing status in the job status file.
 */
public class EditJobErrorActionHandler implements ActionHandler
{
 Log log = Log.getLogFor(this.getClass());


/**
 * Interprets actions from the edit_job_errors.jsp page.
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1
 * @param httpSession
 * @return Returns a map that will be passed to the JSP engine under the name "request_results". 
 * @throws ConfigException
 */
public Map action(Map    requestParams,
                  HttpSession   httpSession)
       throws ConfigException
 {
  Map    retVal = new HashMap();

  if (requestParams.get("action") != null)
   {
    String action = requestParams.get("action").toString().trim();
    if (action.equalsIgnoreCase("Confirm")) {
     JobStruct jobStruct = (JobStruct) httpSession.getAttribute("CURRENT_JOB");
     jobStruct.save();
     
	 // Reset-Initialize cached job status to reflect reality. If caching is disabled, 
	 // this step is unnecessary (but will not harm since the data will be recached the next time the job is polled).
     Map status = new HashMap();
     status.put("STATUS", "Initializing");
     status.put("NEXT_REPL", ""); // we will not attempt to figure out the actual next replication time, but use the results of the next polling load instead
     JobStatus.getInstance().setStatus(jobStruct.getJob_key(), status);
    }
    
   }

  return retVal;
 }

/**
 * Interprets user input from edit_job_errors.jsp (which is just the "confirm" button)
 * @return Returns null if verified ok, otherwise an array of fields with error messages (or "" in a particular array position to identify a general error message).
 * 
 * @param requestParams Key = paramter name. Map can have multiple values for ths same key (hence, object) but here we know it will only be 1
 * @param httpSession
 */

public Object   verify(Map    requestParams,
                       HttpSession   httpSession)
 {
  return null;
 }

}
