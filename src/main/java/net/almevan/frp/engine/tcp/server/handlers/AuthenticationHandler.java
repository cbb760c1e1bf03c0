package net.almevan.frp.engine.tcp.server.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;

import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class AuthenticationHandler implements Handler
{
	private Log log = Log.getLogFor(getClass());
	
	/**
	 * Controller action which is responsible for client 
	 * authentication in the beginning of RPC session
	 */
	public void action(Session session, Map result) throws InterruptedIOException
	{
		// -- Local variable init
		InputStream in_stream = session.getIn_stream();
		OutputStream out_stream = session.getOut_stream();
		// -- end

		try {
			// -- Get globals
			FRPGlobals globals = FRPGlobals.getInstance();
			
			// -- now we have to send both Welcome Message and a key
			// -- back to the client
			Utils.writeLine(out_stream, globals.getFrpWelcomeMesg());
			Utils.writeLine(out_stream, session.getKey());
			
			// -- get encrypted password from the client
			String encrypted_password = Utils.getNextLine(in_stream, 4000);
			
			// -- get remote context
			String context = Utils.getNextLine(in_stream, 1000);
			session.setContext(context);
			
			// -- now compute local password encrypted with the key
			boolean authenticated;
			
			// Get local node
			ComputerMaster local_frp_node = FRPRuntime.getLocalComputerMaster();
			
			if(local_frp_node.getPasswordProtected()) {
				// -- local password
				String local_password = local_frp_node.getPassword();
				
				// -- encrypt the password using the key
				String enc_local_password = Utils.encryptString(local_password, session.getKeyBytes());
				
				// -- compare local vs. remote passwords
				authenticated = (enc_local_password.equals(encrypted_password)) ? true : false;
				session.setAuthenticated(authenticated);
			} else {
				// The node is not password protected
				session.setAuthenticated(true);
			}
			
			// Return OK or ERROR as a response
			Utils.writeLine(out_stream, (session.isAuthenticated() ? globals.getOk() : globals.getError()));
			
		} catch (InterruptedIOException iie) {
			// Re-throw the error back to the session
			throw iie;
		} catch (IOException e) {
			// Write error message to the log and reject the session
			log.debug("",e);			
			session.setAuthenticated(false);
		}
	}
}
