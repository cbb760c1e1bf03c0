package net.almevan.util;

import java.util.Date;

public class UIDGenerator {

  private static long lastTime = 0;

  /**
   * Result is name, underscore, epoch milliseconds; "job" at 1000 ms gives "job_1000".
   * The milliseconds value is moved past the last one handed out if it would repeat.
   */
  public String generateUIDFor(String objectName) {
    String uid = new String();
    synchronized (UIDGenerator.class) {
    long time = Math.max((new Date()).getTime(), lastTime + 1);
    lastTime = time;
    uid += objectName + "_" + time;
    }
    return uid;    
  }
  
}
