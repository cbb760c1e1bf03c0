package net.almevan.frp.engine.acl;

import net.almevan.util.Platform;

/**
 * Management component for performing and maintaining Access Control list security
 * 
 */
public class AclManagerFactory {

	/**
	 * Creates a new AclManagerFactory object.
	 */
	public AclManagerFactory() {
		super();
	}

	/**
	 * Returns a Singleton instance of either UnixAclManager or 
	 * WinAclManager, depending on the platform.
	 * 
	 * 
	 * @return AclManager
	 */
	public static AclManager getAclManager(){

		// OSX is tested before the general Unix check, and both get the same POSIX-based manager.
		if (Platform.isOSX()){
			return UnixAclManager.getInstance();
		} else if (Platform.isUnix()){
			return UnixAclManager.getInstance();
		} else if (Platform.isWindows()){
			return WinAclManager.getInstance();
		}
		
		// Any other platform gets null, so callers must check the result before use.
		return null; 

	} // END: getAclManager

} // END: AclManagerFactory
