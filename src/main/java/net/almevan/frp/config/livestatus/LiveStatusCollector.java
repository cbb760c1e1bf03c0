/*
 * Background thread that prunes stale entries from the shared LiveStatusFactory singleton,
 * sleeping ten minutes between passes. Each pass first gathers entries older than ten minutes
 * while enumerating, then removes them in a separate loop, so the list is not changed under the
 * live enumeration. interrupt() sets a stop flag and wakes the sleep, which ends the loop.
 */
package net.almevan.frp.config.livestatus;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import net.almevan.frp.config.livestatus.types.StatusEntry;
import net.almevan.log.Log;

public class LiveStatusCollector extends Thread{
  private boolean stopNow= false;
  private final long DELAY= 10*60*1000;
  private final long EXPIRATION_TIME= 10*60*1000;
  private Log log = Log.getLogFor(LiveStatusCollector.class);

  public void run() {
    try {
      while (!stopNow)
      {
        long currentTime= System.currentTimeMillis();
        LiveStatusFactory liveStatusFactory= LiveStatusFactory.getInstance();
        Enumeration entries= liveStatusFactory.enumerateStatusEntry();
        List entriesToDelete= new Vector();

        // Remove all expired StatusEntry
        log.info("Cleaning all expired Live Status messages");
        try {
        while (entries.hasMoreElements())
        {
          StatusEntry statusEntry= (StatusEntry) entries.nextElement();
          // The time string must be decodable by Long.decode and hold epoch milliseconds to
          // compare with currentTimeMillis. For example, time 1000 against now 601001 gives an age
          // of 600001, which exceeds 600000, so the entry is expired.
          long time= Long.decode(statusEntry.getTime()).longValue();
          if (currentTime - time > EXPIRATION_TIME)
            entriesToDelete.add(statusEntry);
        }
        } catch (ConcurrentModificationException e) {
          log.warn("Live status entries changed during scan; remaining entries are checked next pass");
        }

        for (int i= 0; i < entriesToDelete.size(); i++)
        {
          StatusEntry statusEntry = (StatusEntry) entriesToDelete.get(i);
          liveStatusFactory.removeStatusEntry(statusEntry);
        }

        sleep(DELAY);
      }
    } catch (InterruptedException e) {
      log.warn("Stopped live status thread");
    }

  }

  public void interrupt() {
    // The flag is set before interrupting, so the loop still exits when the interrupt arrives
    // outside sleep().
    stopNow= true;
    super.interrupt();
  }
}
