/*
 * Handles the logs page action: reads the "LogID" and "Filter" request parameters and returns a
 * new empty map, while verify returns null.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;

public class LogsActionHandler implements ActionHandler
{
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        String logID = (String)requestParams.get("LogID");
        String filter = (String)requestParams.get("Filter");
                
        Map result = new HashMap( );
        
        return result;
    }

    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }

}
