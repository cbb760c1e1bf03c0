/*
 * Java front end to a native file-system library. A static initializer loads the library when the
 * class is first used. Each native method takes a path string, and has a File overload that passes
 * the file's absolute path to it.
 */
package net.almevan.win32;

import java.io.File;

public class FileIO {
	// File attributes
	public static final int READONLY = 1;
	/**
	 * Each attribute is a single bit, so values combine with OR: READONLY | HIDDEN gives 3.
	 */
	public static final int HIDDEN = 2;
	public static final int SYSTEM = 4;
	public static final int DIRECTORY = 16;
	public static final int ARCHIVE = 32;
	public static final int ENCRYPTED = 16384;
	public static final int NORMAL = 128;
	public static final int TEMPORARY = 256;
	public static final int SPARSE_FILE = 512;
	public static final int REPARSE_POINT = 1024;
	public static final int COMPRESSED = 2048;
	public static final int OFFLINE = 4096;
	public static final int NOT_CONTENT_INDEXED = 8192;

	// Drive types
	public static final int UNKNOWN = 0;
	/**
	 * Drive types are distinct codes to compare for equality, not bits.
	 */
	public static final int NO_ROOT_DIR = 1;
	public static final int REMOVABLE = 2;
	public static final int FIXED = 3;
	public static final int REMOTE = 4;
	public static final int CDROM = 5;
	public static final int RAMDISK = 6;

	static {
		// The relative path resolves against the working directory; if loading fails, class
		// initialization fails.
		File f = new File("lib/almevan_filesystem32.dll");
		String pathBin = f.getAbsolutePath();
		System.load(pathBin);
	}
	
	public static native int getDriveType(String path);
	
	public static int getDriveType(File file) {
		String path = file.getAbsolutePath();
		return getDriveType(path);
	}
	
	public static native long getDiskFreeSpace(String path);

	public static long getDiskFreeSpace(File file) {
		String path = file.getAbsolutePath();
		return getDiskFreeSpace(path);
	}
	
	public static native long getFileAttributes(String path);
	
	public static long getFileAttributes(File file) {
		String path = file.getAbsolutePath();
		return getFileAttributes(path);
	}

	public static native boolean setFileAttributes(String path, long attrs);
	
	public static boolean setFileAttributes(File file, long attrs) {
		String path = file.getAbsolutePath();
		return setFileAttributes(path, attrs);
	}
}
