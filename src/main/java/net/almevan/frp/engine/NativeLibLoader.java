/*
 * Loads the platform's JNI libraries once, in the static initializer, from the lib folder under
 * the working directory, and records success in flags read by the static getters. On macOS it
 * loads one POSIX library; on other Unix systems it tries an architecture- and OS-specific POSIX
 * library, then a generic one; on Windows it initialises the ACL class and loads the file system
 * DLL. Failures are logged rather than thrown, so a missing library leaves its flag false.
 */
package net.almevan.frp.engine;

import java.io.File;

import net.almevan.log.Log;
import net.almevan.util.Platform;

public class NativeLibLoader {

	private static Log log = Log.getLogFor(
			NativeLibLoader.nativeLibLoaderClass == null?NativeLibLoader.nativeLibLoaderClass = classForName("net.almevan.frp.engine.NativeLibLoader"):NativeLibLoader.nativeLibLoaderClass);	

	private static boolean _posixLibLoaded= false;
	private static boolean _winAclLibLoaded= false;;
	private static boolean _winFileSystemlLibLoaded= false;
	
	private static final String JPOSIX_LIB_GENERIC_NAME = "libjposix";

	private static final String WIN_FILESYSTEM_LIB_NAME = "almevan_filesystem32.dll";

	static {
		if (Platform.isOSX()) {
			
			try {
				String fName  = new File("lib", "libosx_posix.jnilib").getAbsolutePath();
				
				System.load(fName);
				
				_posixLibLoaded= true;
				
			} catch (Throwable ex) {
				log.debug( "", ex);
				log.error( "Failed to load Almevan's libosx_posix.jnilib shared library: " + ex.getMessage());
			}
			
		} else if (Platform.isUnix()) {

			// Any architecture ending in 86 becomes x86, e.g. i386 gives x86, while amd64 is kept;
			// with x86 and an OS of Linux the name built below is libjposix-x86-linux.so.
			String system_arch = System.getProperty("os.arch").toLowerCase();
			if (system_arch.endsWith("86"))
				system_arch = "x86";
			
			String suffix = ".so";
			
			String platform = Platform.get_OS().toLowerCase();
			
			// HP-UX shared libraries use the .sl suffix instead of .so.
			if (platform.equalsIgnoreCase("HP-UX")) {
				suffix = ".sl";
			}

			String fName = JPOSIX_LIB_GENERIC_NAME + "-" + system_arch + "-" + platform + suffix;
			
			try {
							
				String relative_name = new File("lib", fName).getAbsolutePath();					
								
				System.load(relative_name);
				
				_posixLibLoaded= true;
				
			} catch (Throwable ex) {
				log.debug( "", ex);
				log.error( "Failed to load Almevan's " + fName + " shared library: " + ex.getMessage());
			}
			
			// Falls back to the generic name, e.g. libjposix.so; a failure here is silent and
			// leaves the flag false.
			if (!_posixLibLoaded) {
				
				fName = JPOSIX_LIB_GENERIC_NAME + suffix;
				
				try {
								
					String relative_name = new File("lib", fName).getAbsolutePath();					
									
					System.load(relative_name);
					
					_posixLibLoaded= true;
					
					log.error("Shared library " + fName + " was loaded instead" );
					
				} catch (Throwable lib_load_ex) { }
			}
						
		} else if (Platform.isWindows()) {
			
			try {
				(NativeLibLoader.aclMainClass == null?NativeLibLoader.aclMainClass = classForName("net.almevan.misc.AclMain"):NativeLibLoader.aclMainClass).getClass();
				_winAclLibLoaded= true;
				
			} catch (Throwable ex) {
				log.error( ex.getMessage());
			}
			
			String fName = WIN_FILESYSTEM_LIB_NAME;
			
			try {
				
				String relative_name = new File("lib", fName).getAbsolutePath();					
								
				System.load(relative_name);
				
				_winFileSystemlLibLoaded= true;
				
			} catch (Throwable ex) {
				log.debug( "", ex);
				log.error( "Failed to load Almevan's " + fName + " shared library: " + ex.getMessage());
			}			
			
		}
		
	}

	public static boolean isPosixLibLoaded() {
		return _posixLibLoaded;
	}
	
	public static boolean isWinAclLibLoaded() {
		return _winAclLibLoaded;
	}	
	
	public static boolean isFileSystemLibLoaded() {
		return _winFileSystemlLibLoaded;
	}

	/**
	 * Assigned by the log initializer; having no initializer, it keeps that value.
	 */
	static Class nativeLibLoaderClass;

	static Class aclMainClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
