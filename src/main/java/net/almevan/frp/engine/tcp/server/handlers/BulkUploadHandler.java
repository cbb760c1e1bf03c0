package net.almevan.frp.engine.tcp.server.handlers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class BulkUploadHandler implements Handler
{
	private static final int ERR_INT   = -1;	// error code for integer
	
	/**
	 * Opens an object stream which only resolves core java.lang and java.util
	 * classes (and arrays of them), as used by the request parameters and file lists
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				if (dims > 0) {
					name = name.substring(dims);
					if (name.length() == 1) {
						return super.resolveClass(desc);
					}
					if (name.startsWith("L") && name.endsWith(";")) {
						name = name.substring(1, name.length() - 1);
					}
				}
				if (!name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in request");
				}
				return super.resolveClass(desc);
			}

			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Proxy classes are not accepted in request");
			}
		};
	}

	@SuppressWarnings("unchecked")
	public void action(Session session, Map result) throws InterruptedIOException
	{
		// Make sure we are licensed to do replication
		if (!AppInfo.getInstance().allowReplication()) {
			// Do not allow replication 
			session.setAuthenticated(false);
			throw new InterruptedIOException("This server is not properly licensed. Replication is disallowed");
		}	

		// -- base vars init
		int total = ERR_INT;	 
    
		// -- Get logger
		Log log = session.getLog();
		
		// -- I/O streams init
		DataOutputStream ostream = session.getOut_stream();
		DataInputStream istream = session.getIn_stream();
		
		try {
			String local_file_path  = null;

			// -- Get globals		
			FRPGlobals globals = FRPGlobals.getInstance();

			// Check if source files should be locked 
			boolean shouldLock = globals.isLockSourceFile(); 
			
			// Open object input stream
			ObjectInputStream ois = openObjectInput(istream);
			
			// Get send parameters 
			Map params = (Map)ois.readObject();
			
			// Get list of files 
			List inFileList = (List)ois.readObject();
			
			// Create output files list
			List outFileList = new ArrayList();
    		
			// -- Make sure all files on the list are writtable
			Iterator iterator = inFileList.iterator();
			while (iterator.hasNext()) {
				// -- local file path
				local_file_path = (String)iterator.next();
				
				if (! FileUtils.isWritable(log, local_file_path)) {
					// -- write into the log
					log.warn( new StringBuffer().append("No access to ").append(local_file_path).append(", skipped").toString() );
					
					// -- add to special list
					outFileList.add(local_file_path);
				}
			}

			// Store connection speed (if limited)
			int throttle = 0;
			
			// Store connection speed (if limited)
			try {
				throttle = ((Integer)params.get("THROTTLE")).intValue();
			} catch(Exception e) {
				throttle = 0;
			}
			
			// Whether files are to be encrypted
			boolean encrypt = Boolean.TRUE.equals((Boolean)params.get("ENCRYPT"));
			
			// If encrypted then get key
			Key secret = null;
			if (encrypt) {
				// Retrieve key
				secret = session.getEncryptionKey();
			}
			
			// Whether files are to be compressed
			boolean compress = Boolean.TRUE.equals((Boolean)params.get("COMPRESS"));
			
			// Whether to send files with resource fork
			boolean remoteForkSupported = ((Boolean)params.get("RESOURCE_FORK_TRANSFER")).booleanValue();
			
			// -- return list of files that are not writable (if any)
			ObjectOutputStream oos = new ObjectOutputStream(ostream);
			oos.writeObject(outFileList);
			oos.flush();
			
			// -- get files
			total = FileUtils.recvFiles(
					null,
					session, 
					log, 
					istream, 
					secret, 
					remoteForkSupported,
					shouldLock);
			
			// -- now send back 200 OK message
			Utils.writeLine(ostream, globals.getOk());
			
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
