/*
 * Process-wide singleton list of status entries that adds lookup and removal by case-insensitive
 * job ID to the inherited list operations. The collector thread reads and prunes this same
 * instance.
 */
package net.almevan.frp.config.livestatus;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import net.almevan.frp.config.livestatus.types.StatusEntries;
import net.almevan.frp.config.livestatus.types.StatusEntry;

public class LiveStatusFactory extends StatusEntries
{

  private static LiveStatusFactory liveStatusFactory= null;

  private LiveStatusFactory()
  {
    super();
  }

  public List getEntriesForJob(String jobID)
  {
    // A new list is returned, so callers can change it without touching the stored entries.
    List entries = new Vector ();
    Enumeration enumeration= enumerateStatusEntry();
    while (enumeration.hasMoreElements())
    {
      StatusEntry entry= (StatusEntry) enumeration.nextElement();
      if (entry.getJobID().equalsIgnoreCase(jobID))
        entries.add(entry);
    }

    return entries;
  }

  public void removeEntriesForJob(String jobID)
  {
    // The loop runs over an array copy, so removing entries inside it does not disturb the
    // iteration.
    StatusEntry[] entries= getStatusEntry();
    for (int i= 0; i < entries.length; i++)
    {
      if (entries[i].getJobID().equalsIgnoreCase(jobID))
        removeStatusEntry(entries[i]);
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized LiveStatusFactory getInstance()
  {
    if (liveStatusFactory == null)
    {
      liveStatusFactory= new LiveStatusFactory();
    }

    return liveStatusFactory;
  }
}
