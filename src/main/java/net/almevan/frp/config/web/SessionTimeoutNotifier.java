/*
 * Records the ID of at most one admin session in a static field: binding an instance to a session
 * whose "role" attribute equals ADMIN (ignoring case) stores that session's ID. Unbinding from
 * that same session clears it, and locked() reports whether an ID is held. The session's "role"
 * attribute has to be set before the instance is bound, because valueBound reads it.
 */
package net.almevan.frp.config.web;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionTimeoutNotifier implements HttpSessionBindingListener {
	
	private static String sessionID=null;
	
	public SessionTimeoutNotifier() {
	} 

	public void valueBound(HttpSessionBindingEvent event) {
        String role = (String) event.getSession().getAttribute( "role" ); 
        // A later admin binding overwrites the stored ID, so only the most recent admin session
        // counts.
        if (role.equalsIgnoreCase(User.ROLE_ADMIN)) { 
			sessionID = event.getSession().getId();
        }
    }
    
    public void valueUnbound(HttpSessionBindingEvent event) {
        // Comparing IDs stops an unbind from some other session from clearing the lock.
        if (sessionID != null && sessionID.equalsIgnoreCase( event.getSession().getId() )) { 
            sessionID = null;
        }
    }
    
    public static boolean locked() {
        if(sessionID==null)
			return false;
		else return true;
    }
	
	
}
