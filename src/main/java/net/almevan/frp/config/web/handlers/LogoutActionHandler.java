/*
 * Handles the logout page action by returning a new empty map; verify returns null, and neither
 * method reads the request or touches the session.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;

/**
 * Action handler for Logout page.
 */
public class LogoutActionHandler implements ActionHandler
{

    /**
     * @see net.almevan.frp.config.web.handlers.ActionHandler#action(java.util.Map, javax.servlet.http.HttpSession)
     */
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        // A new empty map on each call, so the caller gets no data for this page.
        Map retVal = new HashMap();
        return retVal;
    }

    /**
     * @see ActionHandler#verify(Map, HttpSession)
     */
    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }

}
