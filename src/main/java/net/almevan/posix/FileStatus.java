/*
 * Calls a native stat on a path during construction and throws if it returns -1, so an instance
 * exists only after stat reported success. The getters return the mode, owner, group, inode,
 * device and link-count fields, and the symlink and hard-link checks are native.
 */
package net.almevan.posix;

public class FileStatus {

  private String path;
  private int mode;
  private String uid; 
  private String gid;
  private int ino;
  private int dev;
  private int nlink;

  
  // native stat call, returns -1 on failure
  private native int stat(String path);
  
  public native boolean isSymlink() throws Exception;
  public native boolean isHardlink() throws Exception;

  public FileStatus(String path) throws Exception {
    this.path = path;
    int stat_rv = stat(path);
    if (stat_rv == -1) {
      throw new Exception("Unable to retrive file status information");
    }
  }
  
  public FileStatus(File file) throws Exception {
    String path = file.getPath();
    int stat_rv = stat(path);
    if (stat_rv == -1) {
      throw new Exception("Unable to retrive file status information");
    }
  }

  
  
  public int getMode() {
    return mode;
  }
  
  /**
   * Widens the int inode field to long.
   */
  public long getInode() {
    return ino;
  }
  
  public int getDevice() {
    return dev;
  }
  
  public int getLinkCount() {
    return nlink;
  }
  
  public String getUID() {
    return uid;
  }
  
  
  public String getGID() {
    return gid;
  }
  
}
