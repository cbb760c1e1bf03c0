package net.almevan.frp.engine.tcp.server.handlers;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.replication.FileRecvHelper;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class UploadHandler implements Handler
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
		OutputStream ostream = session.getOut_stream();
		InputStream istream = session.getIn_stream();
    		
		try {
			String local_file_path  = null;
			
			// -- Get globals
			FRPGlobals globals = FRPGlobals.getInstance();
			
			// Check if target files should be locked 
			boolean shouldLock = globals.isLockTargetFile(); 
    		
			// Indicate to remote side that turn for reading is over
			Utils.writeLine(ostream, globals.getFrpWelcomeMesg());
			
			// -- get local file path
			local_file_path  = Utils.getNextLine(istream, 5000);
			
			// -- get file size
			long sz = 0;
			try {
				sz = Long.parseLong(Utils.getNextLine(istream, 80));
			} catch (Exception e) {
				sz = 0;
			}
			
			// Getting whetehr remote OS supports resource frok
			boolean remoteForkSupported = Boolean.valueOf(Utils.getNextLine(istream, 10)).booleanValue();
			
			// -- this is for renaming remote file (check whether need there)
			Utils.getNextLine(istream, 5000);
			
			// -- check whether file is available for writting
			boolean writable = true;
			
			if (sz >= globals.getCheckWritabilityThreshold()) {
				// Files below the threshold are not checked
				writable = FileUtils.isWritable(log, local_file_path);	
			}
			
			if (writable) {
				// -- send '200 OK' to the client
				Utils.writeLine(ostream, globals.getOk());
				
				// Create helper
				FileRecvHelper helper = new FileRecvHelper(null);
			
				// -- get file
				total = FileUtils.recvFile(
						session,
						log, 
						session.getIn_stream(), 
						session.getEncryptionKey(), 
						remoteForkSupported,
						shouldLock,
						helper);
				FileUtils.createDifferedLink(log, helper);
		
				// -- now send back 200 OK message
				Utils.writeLine(ostream, globals.getOk());
			} else {
				// -- write into the log
				log.warn(new StringBuffer().append("No access to ").append(local_file_path).append(", skipped").toString());
				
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
			Utils.dissolve(istream);
		} finally {
		}
	}
}
