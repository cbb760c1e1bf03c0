package net.almevan.frp.engine.tcp.server.handlers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.security.Key;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.replication.FileSendHelper;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class DownloadHandler implements Handler
{
	private static final int ERR_INT   = -1;	// error code for integer
    
	public void action(Session session, Map result) throws InterruptedIOException
	{
		// Make sure we are licensed to do replication
		if (!AppInfo.getInstance().allowReplication()) {
			// Do not allow replication 
			session.setAuthenticated(false);
			throw new InterruptedIOException("This server is not properly licensed. Replication is disallowed");
		}
    	
		// -- base vars init
		long total = ERR_INT;	 
    
		// -- Get logger
		Log log = session.getLog();
		
		// -- I/O streams init
		DataOutputStream ostream = session.getOut_stream();
		DataInputStream istream = session.getIn_stream();

		try {
			String local_file_path  = null;
			String remote_file_path = null;
			Key secret              = null;
			int throttle            = 0;
			
			// -- Get globals
			FRPGlobals globals = FRPGlobals.getInstance();
			
			// Check if source files should be locked 
			boolean shouldLock = globals.isLockSourceFile(); 
    		
			// Indicate to remote side that turn for reading is over
			Utils.writeLine(ostream, globals.getFrpWelcomeMesg());
			
			// -- get local file path
			local_file_path  = Utils.getNextLine(istream, 5000);
			
			// -- get remote file path	
			remote_file_path = Utils.getNextLine(istream, 5000);
			
			// -- store connection speed (if limited)
			try {
				throttle = Integer.parseInt(Utils.getNextLine(istream, 20));
			} catch (Exception e) {
				// -- reset throttle
				throttle = 0;
			}
			
			// Whether files are to be encrypted
			boolean encrypt = "ENCRYPT".equals(Utils.getNextLine(istream, 10));
			if (encrypt) {
				// Get key
				secret = session.getEncryptionKey();
			}
			
			// Whether files are to be compressed
			boolean compress = "COMPRESS".equals(Utils.getNextLine(istream, 10));
			
			// Whether tp use ACL transfer
			boolean aclTransferSupported = "true".equals(Utils.getNextLine(istream, 10));
			
			// Whether to send symbolic link as symlink not file content
			boolean linkTransferSupported = "true".equals(Utils.getNextLine(istream, 10));			

			// Getting whetehr remote OS supports resource frok
			boolean remoteOS = Boolean.valueOf(Utils.getNextLine(istream, 10)).booleanValue();
			
			// -- this is for renaming remote file (check whether need there)
			Utils.getNextLine(istream, 5000);
			
			// -- check whether file is available for reading
			boolean readable = FileUtils.isReadable(log, local_file_path);
			
			if (! readable) {
				// wait for 3 seconds
				Utils.pause(3000L);
				
				// -- check again !!!
				readable = FileUtils.isReadable(log, local_file_path);
			}
			
			if (readable) {
				// -- send '200 OK' to the client
				Utils.writeLine(ostream, globals.getOk());

				// -- ready to receive
				String status = Utils.getNextLine(istream, 20);
				
				// -- send file
				total = FileUtils.sendFile(
						session,
						log, 
						local_file_path, 
						remote_file_path, 
						ostream, 
						throttle,
						compress, 
						secret, 
						aclTransferSupported, 
						linkTransferSupported, 
						remoteOS,
						shouldLock,
						new FileSendHelper(null));
				
				// Flush output stream
				ostream.flush();
				
				// Call action getNextLine, this would force remote end
				// to input stream so it won't close the socket
				status = Utils.getNextLine(istream, 20);

			} else {
				// -- write into the log
				log.warn(new StringBuffer().append("File readability check failed ... skipping " ).append(local_file_path).toString());
				
				// -- send '400 ERROR' to the client
				Utils.writeLine(ostream, globals.getError());
			}
			
		} catch (InterruptedIOException iie) {
			// Rethrow board if we were interrupted
			throw iie;
		} catch (Exception e) {
			//log error
			log.debug("",e);			
			
			// close input stream
			Utils.dissolve(session.getIn_stream());
		} finally {
		}
	}
}
