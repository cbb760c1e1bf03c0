/*
 * Handles the management console action; both action and verify return null, so callers receive no
 * result map at all.
 */
package net.almevan.frp.config.web.handlers;

import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;

public class MgmtConsoleActionHandler implements ActionHandler
{
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException
    {
        return null;
    }

    public Object verify(Map requestParams, HttpSession httpSession)
    {
        return null;
    }

}
