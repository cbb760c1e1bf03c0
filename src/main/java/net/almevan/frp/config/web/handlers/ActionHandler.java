/*
 * Contract for web request handlers, where verify checks request parameters and action carries out
 * the request and returns a result map; in the handlers shown, verify returns null to accept.
 */
package net.almevan.frp.config.web.handlers;

import java.util.Map;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;

public interface ActionHandler {
	
	public Map action( Map requestParams, HttpSession session) throws ConfigException;
	
	public Object verify(Map requestParams, HttpSession session);

}
