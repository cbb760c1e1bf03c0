/*
 * Reads a license key from ./etc/.key, decrypts it into a digit string, and checks its product,
 * date, version and server serial before accepting it. When no key file exists, it writes an
 * evaluation key taken from a bundled data file. getInstance returns a cached instance and reloads
 * it after about 90 seconds without a call; getNewInstance and removeKey force a reload. The last
 * key handled by any instance is kept in the static _issuedKey, which storeKey() writes back.
 * isValid, isEval and allowReplication read the fields that refresh sets.
 */
package net.almevan.frp.engine.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import net.almevan.log.Log;
import net.almevan.util.Platform;

/**
 * <p>
 * The AppInfo instance is cached for 90 seconds. If you don't retrieve the instance
 * every 90 seconds (approximately), the getInstance method will generate a new instance when
 * it is next called.
 * </p>
 */
public final class AppInfo
{
  private static Log log = Log.getLogFor(AppInfo.class);

  private static int REF_YR = 2004;
  private static int REF_MONTH = 0;
  private static long one_day_ms = 24L * 60L * 60L * 1000L;

  private static final int TRIAL_DAYS = 45;
  private static final int ALMEVAN_FRP_PROD = 110;
  private static final int SNAP_S2S_PROD = 910;
  private static final String VALID_VERSIONS = " 20 21 22 23 24 25 26 27 28 29 ";
  private static final String KEYFILE = ".key";


  private static final BigInteger pb_e = new BigInteger("5");
  private static final BigInteger mdls = new BigInteger("8058884490295195111");

  private static String _issuedKey;

  private String _decKey;
  private boolean _eval = true;
  private String _frp_serial;
  private String _id;
  private String _version;
  private String _snap_serial;
  private Date _expires_dt;
  private String _own_snap_serial = "0";
  private String _status = "";


  private static AppInfo _appInfo = null;
  private static long last_access = 0L;

  public synchronized static AppInfo getInstance()
  {
    // re-generate if non-access for a certain amount of time
    long now = System.currentTimeMillis();
    // (1000*60*1*3)/2 is 90,000 ms. Because last_access is updated on every call, the instance
    // only expires after a gap of more than 90 seconds between calls.
    if (now - last_access > ((1000L * 60L * 1 * 3) / 2)) _appInfo = null;
    last_access = now;

    if (_appInfo == null) _appInfo = new AppInfo(true);

    return _appInfo;
  }

  /**
   * Replaces the cached instance with a freshly loaded one.
   */
  public synchronized static AppInfo getNewInstance()
  {
    _appInfo = new AppInfo(true);

    return _appInfo;
  }

  private AppInfo(boolean doRefresh)
  {
    if (doRefresh) refresh();
  }

  public void refresh()
  {
    try
    {
      // lkey is null for an empty file and may be shorter than four characters. The catch around
      // the logging keeps either case from stopping the refresh.
      String lkey = loadKey();

      // Log whether we are setting or changing an existing key
      try	{ if (!lkey.equals(_issuedKey)) 
      { 
          log.debug("Key:  " + lkey.substring(0,4)); 
          log.debug("License key change detected"); 
      } } catch (Exception e) {;}

      String snap_serial = "0";
      // Off that platform the serial stays "0", and a full license key must then carry 0 in its
      // server serial field.
      if (Platform.isSnap())
      {
      	snap_serial = Platform.get_snap().get_Serial();
      }

      refresh(lkey, snap_serial);
    } catch (Exception e)
    {
      // Reached when the key file still does not exist after createEvalKey. The instance keeps a
      // null _decKey, so isValid reports false.
      log.fatal("License key not found");
    }
  }

  private String loadKey() throws Exception
  {
    String lkey = null;

    File keyFile = new File("./etc", KEYFILE);
    if (!keyFile.exists()) createEvalKey();

    BufferedReader bReader = new BufferedReader(new FileReader(keyFile));

    try
    {
      lkey = bReader.readLine();
    } catch (Exception e)
    {}
    finally
    {
      try
      {
        bReader.close();
      } catch (Exception e)
      {};
    }

    return lkey;
  }

  public synchronized void storeKey() throws Exception
  {
    storeKey(_issuedKey);
  }

  public void removeKey()
  {
    File keyFile = new File("./etc", KEYFILE);
    keyFile.delete();

    getNewInstance();
  }

  public void storeKey(String key) throws Exception
  {
    File keyFile = new File("./etc", KEYFILE);
    BufferedWriter bWriter = new BufferedWriter(new FileWriter(keyFile));

    try
    {
      bWriter.write(key + '\n');
    } catch (Exception e)
    {}
    finally
    {
      try
      {
        bWriter.close();
      } catch (Exception e)
      {};
    }
  }

  private void createEvalKey()
  {
    try
    {
      // The data file is looked for in ./lib first and then in the working directory.
      String storePath = "./lib/almevan_ex.jar";
      File f = new File(storePath);
      if (!f.exists())
      {
        storePath = "./almevan_ex.jar";
        f = new File(storePath);
      }

      String evalKey = null;
      evalKey = findEvalKey(storePath);

      storeKey(evalKey);

      // The data file is deleted once the key is stored, so it is not there for a second
      // evaluation key.
      f.delete();
    } catch (Exception e)
    {
      _decKey = null;
      _status = "License key not found";
    }
  }

  private static String findEvalKey(String data_file) throws Exception
  {
    Calendar cal = Calendar.getInstance();
    // cal.set keeps the current time of day, so ref_day is the epoch day number of 1 January of
    // REF_YR.
    cal.set(REF_YR, REF_MONTH, 1);

    long ref_day = cal.getTime().getTime() / one_day_ms;
    long today = System.currentTimeMillis() / one_day_ms;
    if (today < ref_day) return null;

    long exp_day = today + TRIAL_DAYS + 1;
    // Records are numbered from 1, one per day counted from the reference day. For example, 100
    // days after it, 100 + 45 + 1 selects record 146.
    int rec_num = (int) (exp_day - ref_day);

    BufferedReader in = new BufferedReader(new FileReader(data_file));
    try
    {
      StringBuffer sb = new StringBuffer();
      int rec = 1;
      String license = null;

      try
      {
        // records are separated by 'O'; pick the one for the trial expiry day
        do
        {
          char c = (char) in.read();
          // The characters up to each 'O' form one record. The buffer is cleared after every
          // separator that does not close the wanted record.
          if (c == 'O')
          {
            if (rec == rec_num)
            {
              license = sb.toString();
              sb = null;

              break;
            }

            sb.setLength(0);
            rec++;
          }
          else sb.append(c);
        }
        while (true);
      } catch (Exception e)
      {
        log.debug("Can not create evaluation license ", e);
      }

      return license;
    }
    finally
    {
      try
      {
        in.close();
      } catch (Exception e)
      {};
    }
  }

  private void refresh(String lkey, String own_snap_serial)
  {
    _issuedKey = lkey;
    _own_snap_serial = own_snap_serial;
    try
    {
      String decKey = decrypt(lkey);

      // The decrypted digits are read as fixed fields: position 1 is the evaluation flag, 2 to 10
      // the serial, 12 to 14 the product id, 15 to 20 the version, 22 to 29 the server serial, and
      // 30 to 37 a yyyymmdd date. A string that is too short throws and is caught below.
      int eval = Integer.parseInt(decKey.substring(1, 2));
      int serial_num = Integer.parseInt(decKey.substring(2, 11));
      String serial = "" + serial_num;
      // The product id and version are offset by the serial modulo 99. For serial 123456789 the
      // offset is 27, so a product field of 137 yields 110.
      int sn = serial_num % 99;

      int id = Integer.parseInt(decKey.substring(12, 15)) - sn;
      String version = " " + (Integer.parseInt(decKey.substring(15, 21)) - sn) + " ";
      long snap_serial = Long.parseLong(decKey.substring(22, 30));
      int y = Integer.parseInt(decKey.substring(30, 34));
      int m = Integer.parseInt(decKey.substring(34, 36));
      int d = Integer.parseInt(decKey.substring(36, 38));

      if (!(id == ALMEVAN_FRP_PROD || id == SNAP_S2S_PROD))
      {
        _status = "Invalid License";
        log.warn("License key is not valid for this product.");

        return;
      }
      if (y < 2004 || y > 2015 || m < 1 || m > 12 || d < 1 || d > 31)
      {
        _status = "Invalid License";
        log.warn("License key is not valid");

        return;
      }

      // Flag 1 is an evaluation key with an expiry date, and 0 is a full key bound to a version
      // and a server. Any other value is rejected.
      if (eval == 1)
      {
        Calendar cal = Calendar.getInstance();
        cal.set(y, m - 1, d);
        cal.add(Calendar.DAY_OF_MONTH, 1); // so that key expires on day after specified date.
        _expires_dt = cal.getTime();
        long diff = _expires_dt.getTime() - System.currentTimeMillis();
        // diff is the whole number of days until expiry, minus 5; a trial dated 60 days ahead
        // gives 55 and is refused. This branch does not return, so the key is still accepted, but
        // with an expiry of now.
        diff = (diff / one_day_ms) - 5; // Deduct 5 days
        if (diff > 45) // trial keys reaching too far ahead are treated as expired
        {
          _expires_dt = new Date(); // Set to today (expired)
          _status = "Invalid License";
          log.warn("Trial License is invalid: " + diff);
        }
      }
      else if (eval != 0)
      {
        _status = "Invalid License";
        log.warn("License key is not valid");

        return;
      }
      else
      {
        // Both strings are padded with spaces, so version 2 searches for " 2 " and does not match
        // inside " 20 ".
        if (VALID_VERSIONS.indexOf(version) == -1)
        {
          _status = "Invalid License";
          log.warn("License key is not valid for this version.");

          return;
        }

        // The comparison is done as decimal text, so the key's server serial must equal the
        // platform serial exactly.
        if (!own_snap_serial.equals("" + snap_serial))
        {
          _status = "Invalid License";
          log.warn("License key is not valid for this server.");

          return;
        }
      }

      // The fields are assigned together only after every check passes; the early returns leave
      // them as they were.
      this._eval = eval == 1;
      this._frp_serial = serial.trim();
      this._id = "" + id;
      this._version = version;
      this._snap_serial = "" + snap_serial;
      this._decKey = decKey;
    } catch (Exception e)
    {
      _decKey = null;
      _status = "Invalid License";
    }
  }

  private String decrypt(String issuedKey) throws Exception
  {
    String dkey = "";

    // Dashes are stripped and the key is split on 'X' into four numbers. Each number is raised to
    // pb_e modulo mdls, and the decimal results are joined in order. Fewer than four parts throws.
    issuedKey = unBreak(issuedKey, '-');
    String[] s = new String[4];

    StringTokenizer st = new StringTokenizer(issuedKey, "X");
    s[0] = st.nextToken();
    s[1] = st.nextToken();
    s[2] = st.nextToken();
    s[3] = st.nextToken();

    for (int i = 0; i < s.length; i++) dkey += decrypt(new BigInteger(s[i]));

    return dkey;
  }

  private String decrypt(BigInteger big)
  {
    return big.modPow(pb_e, mdls).toString();
  }

  public AppInfo verify(String lkey, String own_snap_serial)
  {
    // The result is a separate instance that is not cached, though it still replaces the static
    // _issuedKey.
    AppInfo appInfo = new AppInfo(false);

    appInfo.refresh(lkey, own_snap_serial);

    return appInfo;
  }

  public boolean isValid()
  {
    return _decKey != null;
  }

  public boolean isEval()
  {
    return _eval;
  }

  public boolean isEvalExpired()
  {
    if (!_eval) return false;

    long now = System.currentTimeMillis();
    long expire_ms = _expires_dt.getTime();

    return now > expire_ms;
  }

  public int evalDaysRemaining()
  {
    long now = System.currentTimeMillis();
    long expire_ms = _expires_dt.getTime();
    // Half a day is taken off before flooring, so 10.4 days left gives 9. The result is capped at
    // TRIAL_DAYS.
    long days_left = (now > expire_ms) ? 0 : ((expire_ms - now - (one_day_ms / 2)) / one_day_ms);
    if (days_left > TRIAL_DAYS) days_left = TRIAL_DAYS;
    return (int) days_left;
  }

  public boolean isLicensed()
  {
    return isValid() && !_eval;
  }

  private static String unBreak(String s, char c)
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < s.length(); i++ )
      if (c != s.charAt(i)) sb.append(s.charAt(i));

    return sb.toString();
  }

  private static String pad(int n, int len)
  {
    String s = "" + n;
    int l = s.length();

    if (l >= len) return s.substring(l - len);

    int d = len - l;
    for (int i = 0; i < d; i++ )
      s = "0" + s;

    return s;
  }

  public boolean allowReplication()
  {
    if (!isValid()) return false;    // no license key present
    if (isLicensed()) return true;
    if (isEvalExpired()) return false;  // license key present but expired
    return true;
  }

  public String getStatus()
  {
    if (!isValid())
    {
      return "Unlicensed";
    }
    if (isEval())
    {
      String status = "Unlicensed" + " * " + "Trial";
      int n = evalDaysRemaining();
      status += n == 0 ? "* Expired" : (" * " + n + " days left");
      return status;
    }
    return "Licensed";
  }

  public String getIssuedKey()
  {
    return _issuedKey;
  }

}
