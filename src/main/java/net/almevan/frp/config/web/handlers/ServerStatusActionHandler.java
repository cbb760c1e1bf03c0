package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.web.JobStatus;

/**
 * ServerStatus:
 *
 * This is call from the engine to report the server status to any
 * configurator that is running
 *
 * Parameters:
 *
 * ComputerAID - This is the computer name of the source server
 * ComputerBID - This is the computer name of the destination server
 * JobID - This is the job whose status is saved; all request parameters form the status.
 *
 */


public class ServerStatusActionHandler implements ActionHandler
{

    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
		Map retVal = new HashMap();
        String computerAID = (String)requestParams.get("ComputerAID");
        String computerBID = (String)requestParams.get("ComputerBID");
        String jobID       = (String)requestParams.get("JobID");

        Map status = new HashMap();    //This will be added to the server status hash table.

        Iterator keys = requestParams.keySet().iterator();
        while(keys.hasNext())
        {
            String key = (String)keys.next();
            status.put(key, requestParams.get(key));
        }

        JobStatus serverStatus = JobStatus.getInstance();
        serverStatus.setStatus(jobID, status);

        return retVal;
    }

    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }

}
