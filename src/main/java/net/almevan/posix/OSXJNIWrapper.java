/*
 * Declares native calls that size, read and write named extended attributes of a file, with the OS
 * X Finder info and resource fork names supplied as constants.
 */
package net.almevan.posix;

  public class OSXJNIWrapper {

      public static String XATTR_FINDERINFO_NAME = "com.apple.FinderInfo";
      public static String XATTR_RESOURCEFORK_NAME = "com.apple.ResourceFork";

      public native int getResourceSize(String path, String resource_name);
      public native int readResource(String path, String resource_name, byte[] array, int maxlen);
      public native int writeResource(String path, String resource_name, byte[] array, int len, int offset);


  }
