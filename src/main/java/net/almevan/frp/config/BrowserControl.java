package net.almevan.frp.config;

import java.awt.Desktop;
import java.net.URI;

import net.almevan.log.Log;

/**
 * <p>Title: Browser Control</p>
 * <p>Description: Opens a URL in the system's web browser</p>
 */
public class BrowserControl
{
    private static Log log = Log.getLogFor(BrowserControl.class);

    /**
     * Uses the desktop's browse action where Java supports it; otherwise runs the platform's URL
     * opener: rundll32 on Windows, open on Mac OS, xdg-open elsewhere. A failure is only logged.
     */
    public static void displayURL(String url)
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            String os = System.getProperty("os.name", "").toLowerCase();
            String[] cmd;
            if (os.startsWith("windows"))
            {
                cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
            }
            else if (os.startsWith("mac"))
            {
                cmd = new String[] {"open", url};
            }
            else
            {
                cmd = new String[] {"xdg-open", url};
            }
            new ProcessBuilder(cmd).start();
        }
        catch (Exception e)
        {
            log.error("Could not open a browser for " + url + ": " + e.getMessage());
            log.debug("", e);
        }
    }
}
