/*
 * Classifies the running platform once, in a static initializer, and answers questions about it
 * through static getters. The upper-cased os.name picks a family: Windows, OSX, Unix when the file
 * separator is '/', or Other. On OS X, os.version decides whether resource-fork support is
 * flagged. The initializer then tries to build a SnapService: success sets the type to Guardian or
 * Snap, and any exception leaves the service null and the type non-Snap. showAlert reports a
 * message by throwing on Snap devices, through a Swing dialog when a GUI is available, or
 * otherwise on standard output, and can end the process.
 */
package net.almevan.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.Beans;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.log.Log;

public class Platform {

  // general constants
  public final static int OS_GUARDIAN = 'G';
  /**
   * Like OS_GUARDIAN, these type codes are char values widened to int, so get_OSType() == 'S' is
   * the same test as == OS_SNAP.
   */
  public final static int OS_SNAP = 'S';
  public final static int OS_NON_SNAP = 'X';
  public final static String OS_FAMILY_WINDOWS = "Windows";
  public final static String OS_FAMILY_UNIX = "Unix";
  public final static String OS_FAMILY_OTHER = "Other";
  public final static String OS_FAMILY_OSX = "OSX";

  // is osx forks available? this is only for 10.4+
  private static boolean osx_forks_support = false;
  
  // general class variables
  private static String _OS;
  private static String _OSFamily;
  private static SnapService _snap;
  private static int _OSType = OS_NON_SNAP;

  static {
    _OS = System.getProperty("os.name").toUpperCase();
    initOSFamily();
    try {
      // The constructor throws when neither the SnapOS nor the GuardianOS file check succeeds; the
      // catch turns that into OS_NON_SNAP with no service.
      _snap = new SnapService();
      if (_snap.is_GuardianOS()) {
        _OSType = OS_GUARDIAN;
      } else {
        _OSType = OS_SNAP;
      }
    } catch (Exception e) {
      _snap = null;
      _OSType = OS_NON_SNAP;
    }
  }

  public static void dumpProperties(Log log, boolean full) {
    log.info("Java version: " + System.getProperty("java.version") + "," + System.getProperty("java.vendor"));
    log.info("Java VM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + "," + System.getProperty("java.vm.vendor"));
    log.info("OS-System: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "," + System.getProperty("os.arch"));
    log.info("OS-Family: " + _OSFamily);

    if (full) {
      log.debug("Full System Properties Dump:");
      String pname;
      for (Enumeration names = System.getProperties().propertyNames(); names.hasMoreElements();) {
        pname = (String) names.nextElement();
        log.debug("    " + pname + ": " + System.getProperty(pname));
      }
    }
  }

  public static String get_OS() {
    return _OS;
  }

  public static SnapService get_snap() {
    return _snap;
  }

  public static boolean isSnap() {
    if (_snap != null) {
      return true;
    } else {
      return false;
    }
  }

  public static int get_OSType() {
    return _OSType;
  }

  public static void showAlert(Log log, String message, boolean exitAfter)
    throws ConfigException {

    Configurator cfg = Configurator.getInstance();
    cfg.getApplicationType();

    // On a Snap or Guardian device, the message is thrown as a ConfigException instead of being
    // shown, so exitAfter is never reached on that path.
    if (isSnap()) {
      throw new ConfigException(message);
    } else {

      if (Beans.isGuiAvailable()) {
        log.debug("Invoking Message Dialog");

        log.info(message);

        JFrame jFrame = new JFrame("Error");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // Subtracts half of 200 and half of 400 from the screen centre; on a 1920x1080 screen that
        // gives x = 860 and y = 340.
        int x = (int) ((screen.getWidth() / 2) - (200 / 2));
        int y = (int) ((screen.getHeight() / 2) - (400 / 2));
        jFrame.setLocation(x, y);
        jFrame.setVisible(true);

        // The dialog is modal and blocks until dismissed, so the frame is hidden and disposed only
        // afterwards.
        JOptionPane.showMessageDialog(jFrame, message);
        jFrame.setVisible(false);
        jFrame.dispose();
        log.debug("Message Dialog dismissed");
      } else {
        System.out.println("___________________________________");
        System.out.println(message);
        System.out.println("___________________________________");
      }
    }

    if (exitAfter) {
      log.fatal("Application stopped");
      System.exit(0);
    }
  }

  private static void initOSFamily() {


    if ((_OS.indexOf("Windows") > -1) || (_OS.indexOf("windows") > -1) || (_OS.indexOf("WINDOWS") > -1)) {
      _OSFamily = OS_FAMILY_WINDOWS;
    } else {
      if (_OS.equals("MAC OS X")) {
        _OSFamily = OS_FAMILY_OSX;       
        // check for version 10.4 in which we can use forks JNI resources
        String osVer = System.getProperty("os.version");
        // For os.version "10.4.11" the parts are 10, 4 and 11, giving major 10 and minor 4, which
        // sets the flag; "10.3.9" leaves it false and "11.2" sets it. A version with no dot gets
        // minor 0.
        String[] verParts = osVer.split("\\.");
        int major = Integer.parseInt(verParts[0]);
        int minor = verParts.length > 1 ? Integer.parseInt(verParts[1]) : 0;
        if (major > 10 || (major == 10 && minor >= 4)) {
          osx_forks_support = true;          
        }
      } else if (File.separatorChar == '/') {
        _OSFamily = OS_FAMILY_UNIX;
      } else {
        _OSFamily = OS_FAMILY_OTHER;
      }

    }

  }

  public static String get_OSFamily() {
    return _OSFamily;
  }

  public static boolean isUnix() {
    return _OSFamily.equals(OS_FAMILY_UNIX);
  }

  public static boolean isWindows() {
    return _OSFamily.equals(OS_FAMILY_WINDOWS);
  }

  public static boolean isOSX() {
    return _OSFamily.equals(OS_FAMILY_OSX);
  }

  public static boolean isOSXResourceForksSupported() {
    return osx_forks_support;
  }

  /**
   * Overrides the value initOSFamily derived from os.version.
   */
  public static void setOSXResourceForksSupported(boolean forkSupport) {
    osx_forks_support = forkSupport;
  }
  
  
}
