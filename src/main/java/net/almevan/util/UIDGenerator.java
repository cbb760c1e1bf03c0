package net.almevan.util;

import java.util.Date;

public class UIDGenerator {

  /**
   * Result is name, underscore, epoch milliseconds; "job" at 1000 ms gives "job_1000".
   */
  public String generateUIDFor(String objectName) {
    String uid = new String();
    synchronized (this) {
    uid += objectName + "_" + (new Date()).getTime();
    }
    return uid;    
  }
  
}
