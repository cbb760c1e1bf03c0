package net.almevan.log;

import java.io.File;
import java.io.FilenameFilter;


/**
 * Filter for log files.
 */

public class LogsFilenameFilter implements FilenameFilter
{
    private String filenameToMatch = null;
    
    public LogsFilenameFilter(String filenameToMatch)
    {
        // Matching is case-insensitive and by substring: for "frp.log", both "FRP.log.1" and
        // "old_frp.log" match.
        this.filenameToMatch = filenameToMatch.toLowerCase();
    }

    public boolean accept(File directory, String name)
    {
        String lowerCaseName = name.toLowerCase();
        
        // Any file whose name contains the log file name matches,
        // which includes rotated backup log files
        
        if (lowerCaseName.indexOf(this.filenameToMatch) >= 0) {
        	return true;
        }
        
        return false;
    }
}
