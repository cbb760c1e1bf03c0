package net.almevan.frp.engine.tcp.server.handlers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.Key;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.tcp.server.Session;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class BulkDownloadHandler implements Handler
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
		long total = ERR_INT;	 
    
		// -- Get logger
		Log log = session.getLog();
		
		// -- I/O streams init
		DataOutputStream ostream = session.getOut_stream();
		DataInputStream istream = session.getIn_stream();

		// -- Whether source files should be locked during transfer
		boolean shouldLock = FRPGlobals.getInstance().isLockSourceFile(); 
    
		try {
			String local_file_path  = null;
			String remote_file_path = null;
			Key secret              = null;
			int throttle            = 0;

			// -- Get globals		
			FRPGlobals globals = FRPGlobals.getInstance();
			
			// Open object input stream
			ObjectInputStream ois = openObjectInput(istream);
			
			// Get send parameters 
			Map params = (Map)ois.readObject();
			
			// Get list of files
			List fileList = (List)ois.readObject();
    		
			// Store connection speed (if limited)
			try {
				throttle = ((Integer)params.get("THROTTLE")).intValue();
			} catch(Exception e) {
				throttle = 0;
			}
			
			// Whether files are to be encrypted
			boolean encrypt = Boolean.TRUE.equals((Boolean)params.get("ENCRYPT"));
			if (encrypt) {
				// Retrieve key
				secret = session.getEncryptionKey();
			}
			
			// Whether files are to be compressed
			boolean compress = Boolean.TRUE.equals((Boolean)params.get("COMPRESS"));
			
			// Whether to send using ACL tranfser
			boolean aclTransferSupported = Boolean.TRUE.equals((Boolean)params.get("ACL_TRANSFER"));
			
			// Whether to send symbolic link as symlink not file content
			boolean linkTransferSupported = Boolean.TRUE.equals((Boolean)params.get("LINK_TRANSFER"));
			
			// Whether to send using MacOS X resource fork
			boolean remoteForkSupported = ((Boolean)params.get("RESOURCE_FORK_TRANSFER")).booleanValue();
			
			// -- Make sure all files on the list are readable
			Iterator iterator = fileList.iterator();
			while (iterator.hasNext()) {
				// -- local file path
				String[] paths = (String[])iterator.next();
				
				if (! FileUtils.isReadable(log, paths[0])) {
					// -- write into the log
					log.warn(new StringBuffer().append("No access to ").append(paths[0]).append(", skipped").toString());
					
					// File is not readable - remove it from the list
					iterator.remove();	
				}
			}

			// Switch to streaming mode 
			session.setStreamingMode(true);
			
			// -- send files
			total = FileUtils.sendFiles(
					null,
					session, 
					log, 
					fileList, 
					ostream, 
					throttle,
					compress, 
					secret, 
					aclTransferSupported, 
					linkTransferSupported, 
					remoteForkSupported,
					shouldLock);
			
			// Call action getNextLine, this would force remote end
			// to input stream so it won't close the socket
			Utils.getNextLine(istream, 20);
			
		} catch (InterruptedIOException iie) {
			// Rethrow board if we were interrupted
			throw iie;
		} catch (Exception e) {
			//log error
			log.debug("",e);			
			
			// close input stream
			Utils.dissolve(session.getIn_stream());
		} finally {
			// Finished with streaming mode			
			session.setStreamingMode(false);			
		}
	}
}
