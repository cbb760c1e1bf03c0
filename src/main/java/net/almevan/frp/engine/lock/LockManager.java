package net.almevan.frp.engine.lock;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * Locking manager helps to lock files for Filesystem Endpoint
 * 
 */
public interface LockManager
{
  /*
   * primary methods to lock pass-in file
   */
  public FileLock lockFile (File f) throws IOException;

  /*
   * primary method to lock pass-in file
   */
  public FileLock lockFile (String fn) throws IOException;

  /*
   * release/unlock pass-in file
   */
  public void releaseFileLock (FileLock lk) throws IOException;
}
