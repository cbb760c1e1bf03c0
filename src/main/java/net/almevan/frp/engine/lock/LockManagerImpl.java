/*
 * Hands out one shared LockManagerImpl that takes non-blocking shared locks on existing regular
 * files and releases them. lockFile opens the file read-write, tries a lock over its whole range
 * and returns that lock or null. The caller then passes a non-null lock to releaseFileLock, which
 * also closes the lock's channel.
 */
package net.almevan.frp.engine.lock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import net.almevan.log.Log;

/**
 * The purpose of this class is to provide lock management for file based
 * resources, like Filesystem Endpoint.
 * 
 */
public class LockManagerImpl implements LockManager
{
  /**
   * Created lazily by getInstance and returned on every later call.
   */
  private static LockManager instance = null;
  private Log log = null;

  private LockManagerImpl()
  {
    log = Log.getLogFor (this.getClass ());
  }

  /**
   * @return initialized instance of File Lock
   */
  public static LockManager getInstance ()
  {
    if (instance == null)
      instance = new LockManagerImpl ();
    return instance;
  }

  public FileLock lockFile (File f) throws IOException
  {
    // Directories and missing files are refused with an unchecked exception rather than a null
    // result.
    if ((f.exists () == false) || (f.isDirectory () == true))
      throw (new IllegalArgumentException ("can not lock a directory or non-exiting file"));
    FileLock lk = null;
    FileChannel ch = null;
    try
    {
      RandomAccessFile raf = new RandomAccessFile (f, "rw");
      ch = raf.getChannel ();
      // The third argument true asks for a shared lock over the whole file, from position 0 to
      // Long.MAX_VALUE; tryLock returns null at once instead of waiting when another program holds
      // a conflicting lock.
      lk = ch.tryLock (0, Long.MAX_VALUE, true);

      // With no lock the channel is closed here, because no FileLock is returned through which
      // releaseFileLock could reach it.
      if ((lk == null) && ((ch != null) && (ch.isOpen ())))
        ch.close ();
    }
    catch (Exception e)
    {
      // Failures are only logged and the caller gets null, as for a busy file; an example is
      // OverlappingFileLockException, raised when this JVM already holds an overlapping lock.
      log.warn (e.getMessage ());
      if ((ch != null) && (ch.isOpen ()))
        ch.close ();
    }
    return lk;
  }

  public FileLock lockFile (String fn) throws IOException
  {
    File f = new File (fn);
    return lockFile (f);
  }

  public void releaseFileLock (FileLock lk) throws IOException
  {
    FileChannel ch = null;
    try
    {
      ch = lk.channel ();
      lk.release ();
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        // The close runs even when release throws, so the channel opened by lockFile is not left
        // open; a failed close is only logged.
        ch.close ();
      }
      catch (Exception e)
      {
        log.warn (e.getMessage ());
      }
    }
  }
}
