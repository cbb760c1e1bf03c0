package net.almevan.frp.engine.tcp.server.handlers;

import java.io.InterruptedIOException;
import java.util.Map;

import net.almevan.frp.engine.tcp.server.Session;

/**
 * Handler interface
 */
public interface Handler
{
	// -- success
	Boolean SUCCESS = new Boolean(true);
	
	// -- fail
	Boolean FAILURE = new Boolean(false);
	
	// -- default PREFIX
	String ACTION_PREFIX = "net.almevan.s2s.action=";
	
	// action handlers package
	String ACTION_HANDLER_PACKAGE = "net.almevan.frp.engine.tcp.server.handlers.";
	
	/**
	 * Main handler method
	 * 
	 * @param session
	 * @param result
	 * @throws InterruptedIOException 
	 */
	void action(Session session, Map result) throws InterruptedIOException;
}
