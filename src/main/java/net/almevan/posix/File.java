/*
 * Pairs a path string with native POSIX file operations for links, permissions and ownership that
 * are implemented outside Java; only the constructor and getPath run Java code.
 */
package net.almevan.posix;

public class File {

  private String path = null;
 
  public File(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
  
  // link functions
  public native void link(String target, boolean symbolic) throws Exception;
  public native void unlink() throws Exception;
  public native String readlink() throws Exception;
  
  // chmod functions
  public native void chmod(int mode) throws Exception;
  
  // chown functions
  public native void chown(String uid, String gid) throws Exception;

}
