package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.log.Log;

/**
 * Replaces the share list of one computer in the local group with the shares named in the request.
 */
public class AddSharesActionHandler implements ActionHandler {
	
    Log log = Log.getLogFor(this.getClass());
        
    public Map action( Map requestParams, HttpSession session) throws ConfigException {
    	Map retVal = new HashMap();
		
		LanMaster lanMaster = ModelFactory.getInstance().getModel().getLanMaster();

		ComputerMaster computerMaster = null;
		
		// Relies on verify having confirmed that this ComputerID exists in the local group.
		String computerID = (String)requestParams.get("ComputerID");
		ComputerMaster[] computerMasters = lanMaster.getComputerMaster();
		for(int i=0;i<computerMasters.length;i++){
			computerMaster = computerMasters[i];
			if (computerMaster.getComputerID().equalsIgnoreCase(computerID)){
				computerMaster = computerMasters[i];
				break;
			}
		}
		
		// Shares are replaced, not merged. Every parameter whose name starts with "share", such as
		// share1 or share2, adds one share unless empty, in the map's iteration order.
		computerMaster.clearShare();	
		Iterator keys = requestParams.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String)keys.next();
			if ( key.startsWith("share") && ((String)requestParams.get(key)).trim().length() > 0 ) {
				String share = (String)requestParams.get(key);
				computerMaster.addShare(share);
				log.debug("Share "+share+" has been added to "+computerMaster.getHostName());
			}
		}
		
		ModelFactory.getInstance().save();    
		

		return retVal;
	}

		/**
     * Verifies the correctness of request parameters
     * @param requestParams
     * @return null in case of success validation or error message for 
     * invalid request parameters 
     */
    public Object verify(Map requestParams, HttpSession session) {
    	String retVal = null;
		
        // Rejects a request for another LAN ID, and one whose ComputerID is not in the local list.
        // Both ID comparisons ignore case.
        String lanID = (String)requestParams.get("LanID"); 
        String computerID = (String)requestParams.get("ComputerID"); 
		LanMaster lanMaster = ModelFactory.getInstance().getModel().getLanMaster();
		if (!lanMaster.getLanID().equalsIgnoreCase(lanID)){
			retVal = "Server doesn't belong to local group";
			return retVal;
		}
		
		ComputerMaster[] computerMasters = lanMaster.getComputerMaster();
		// Returns null as soon as a match is found; with an empty computer list the error is returned.
		retVal = "Server doesn't belong to local group";
		for(int i=0;i<computerMasters.length;i++){
			ComputerMaster computerMaster = computerMasters[i];
			if (computerMaster.getComputerID().equalsIgnoreCase(computerID)){
				retVal = null;
				return retVal;
			}else{
				retVal = "Server doesn't belong to local group";
			}
		}
        return retVal;
    }
    
}
