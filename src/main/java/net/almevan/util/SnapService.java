/*
 * Detects whether the JVM runs on a SnapOS or GuardianOS device by reading device files and keeps
 * the serial number found. It also reaches shares and Guardian file attributes through the server
 * libraries. The constructor tries SnapOS first and GuardianOS only if that fails; if both fail it
 * throws, which Platform takes to mean the device is not a Snap. The other methods log failures
 * and return null, an empty array or nothing instead of throwing.
 */
package net.almevan.util;

import com.snapserver.nas.jacl.FileAttributes;
import com.snapserver.util.ServerState;
import com.snapserver.util.UtilFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class SnapService {

  private net.almevan.log.Log log = Log.getLogFor(getClass());

  private boolean _GuardianOS = false;
  private boolean _SnapOS = false;

  private final static String SNAPOS_FILE = "/0/sys/snaphome.txt";

  private final static String GUARDIAN_PROC_LINE_PREFIX = "Permanent_HWaddr".toLowerCase();
  private final static String GUARDIAN_PROC_HW = "/proc/net/nicinfo/eth0.info";
  private final static String GUARDIAN_SERIAL_NUM = "/proc/qinfo/SerialNumber";

  private final static String[] GUARDIAN_MAC = { "00:c0:9f", "00:c0:b6" };

  private String _Serial;

  SnapService() throws Exception {
    init();
  }

  public String toString() {
    // Any instance that is not Guardian reports SnapOS, which fits init, since construction fails
    // unless one of the two flags is true.
    String s = (_GuardianOS) ? "GuardianOS" : "SnapOS";
    s = s + " Serial " + _Serial;
    return s;
  }

  private void init() throws Exception {

    _SnapOS = initSnapOS();
    if (!_SnapOS) {
    _GuardianOS = initGuardianOS();
    }

    if ((!_SnapOS) && (!_GuardianOS)) {
      throw new Exception("Non Snap Device");
    }
  }


  private boolean initSnapOS() {

    File f = new File(SNAPOS_FILE);
    if (!f.exists()) {
      return false;
    }

    InputStream is = null;

    try {
      is = new FileInputStream(f);

      // the serial number is on the second line, after ':'
      String line = Utils.getNextLine(is, 1000);
      // The first line is read and discarded. For a second line "Serial: 12345" the serial becomes
      // "12345"; with no ':' indexOf gives -1, and substring(0) keeps the whole trimmed line.
      line = Utils.getNextLine(is, 1000);

      int pos = line.indexOf(':');
      _Serial = line.substring(pos + 1).trim();

      is.close();
      return true;

    } catch (Exception e) {
      // A file that exists but cannot be read as expected still returns false, so GuardianOS
      // detection runs next.
      log.debug("", e);
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex) {
        }
      }
      return false;
    }
  }

  private boolean initGuardianOS() {
    BufferedReader reader = null;
    try {
      File f = new File(GUARDIAN_SERIAL_NUM);
      if (!f.exists()) {
        return false;
      }
      reader = new BufferedReader(new FileReader(f));
      // readLine returns null for an empty file; that null is stored as the serial, and the device
      // still counts as GuardianOS.
      _Serial = reader.readLine();
      reader.close();
      return true;
    } catch (Exception e) {
      log.debug("", e);
      return false;
    } finally {
      if (reader != null) {
        try {
          reader.close();
          reader = null;
        } catch (IOException ex) {
          log.debug("", ex);
        }
      }
    }
  }

  public boolean is_GuardianOS() {
    return _GuardianOS;
  }

  public boolean is_SnapOS() {
    return _SnapOS;
  }


  public String getDirPath(String share) {
    try {
      ServerState server_state = UtilFactory.createServerState();
      String path = server_state.getDirectoryPath(share);
      File f = new File(path);
      // A share whose reported path is missing or not a directory gives null, as does any
      // exception while querying the server state.
      if ((f.exists()) && (f.isDirectory())) {
        return path;
      } else {
        log.debug("Could not get path for share " + share);
        return null;        
      }
    } catch (Exception e) {
      log.debug("", e);
      return null;
    }
  }

  
  public String[] getShares() {
    try {
      ServerState server_state = UtilFactory.createServerState();
      return server_state.getShares();
    } catch (Exception e) {
      log.debug("", e);
      return new String[0];
    }
  }
  

  public String get_Serial() {
    return _Serial;
  }
  
  
  public byte[] getGuardianFileAttributes(String path) {
    byte[] retBytes = null;
    try {
      retBytes = FileAttributes.getFileAttributes(path);
      log.debug("Read Guardian extended attributes from " + path);
    } catch (Throwable e) {
      log.warn("Guardian attribute read error for " + path + " " + e.getMessage());
      retBytes = new byte[0];
    }
    return retBytes;
  }
  
  public void setGuardianFileAttributes(String path, byte[] attributes) {
    try {
      FileAttributes.setFileAttributes(path, attributes);
      log.debug("Wrote Guardian extended attributes to " + path);
    } catch (Exception e) {
      log.warn("Guardian attribute write error for " + path + " " + e.getMessage());
    }
  }

  
}
