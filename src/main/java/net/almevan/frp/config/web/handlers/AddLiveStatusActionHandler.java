/*
 * Takes a StatusEntries object from the request's "data" parameter and groups its entries by job
 * ID, stamping each one with the current time. For each job it then clears that job's stored
 * entries in LiveStatusFactory and adds the new ones. Jobs not named in the request keep their
 * entries, and the returned map is always empty.
 */
package net.almevan.frp.config.web.handlers;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.livestatus.LiveStatusFactory;
import net.almevan.frp.config.livestatus.types.StatusEntries;
import net.almevan.frp.config.livestatus.types.StatusEntry;
import net.almevan.log.Log;

public class AddLiveStatusActionHandler implements ActionHandler{

	private Log log = Log.getLogFor(this.getClass());
	
	/**
	 * Replaces the live status entries of every job found in the request data.
	 */
	public Map action(Map requestParams, HttpSession session) throws ConfigException {
		
		Map retVal = new HashMap();
		
		StatusEntries statusEntries = (StatusEntries)requestParams.get("data");
		
		LiveStatusFactory liveStatusFactory = LiveStatusFactory.getInstance();
		StatusEntry[] entries = statusEntries.getStatusEntry();
		// Maps job ID to its list of entries. Grouping first means each job is cleared once,
		// before all of its new entries go in, so entries of one job in the same request don't
		// wipe each other out.
		Map map = new HashMap();
		List list = null;
		for (int i=0;i<entries.length;i++) {
			String jobID = entries[i].getJobID();
			
			Object obj = map.get(jobID);
			if (obj!=null){
				list = (List)obj;
			}else{
				list = new Vector();
				map.put(jobID, list);
			}
			// Each entry gets its own reading of milliseconds since the epoch as a decimal string,
			// so entries in one call can differ by a few milliseconds.
			entries[i].setTime(String.valueOf(new Date().getTime()));
			list.add(entries[i]);
		}
		
		Iterator keys = map.keySet().iterator();
		while (keys.hasNext()){
			String key = (String)keys.next();
			liveStatusFactory.removeEntriesForJob(key);
			
			List values = (List)map.get(key);
			Iterator iterEntries = values.iterator();
			while(iterEntries.hasNext()){
				StatusEntry statusEntry = (StatusEntry)iterEntries.next();
				liveStatusFactory.addStatusEntry(statusEntry);
			}
		}
		
		return retVal;
	}

	/**
	 * Accepts every request.
	 */
	public Object verify(Map map, HttpSession session) {
		return null;
	}

}
