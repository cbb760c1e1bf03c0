/*
 * Holds the replication engine's settings as one lazily built shared instance, starting from
 * hard-coded defaults that are overridden by the classpath resource s2s.properties and then by any
 * JVM system property whose name starts with "s2s". Construction sets the defaults and calls
 * initGlobals, which reads the build number, calls loadProperties to merge file and system values,
 * and then parses each key into a typed field, clamping or replacing bad values. Most getters
 * return those parsed fields, while getProperty and getProperties expose the raw merged table.
 * setProperties and the two autostart setters write back through saveProperties, and setProperties
 * then re-runs the whole load.
 */
package net.almevan.frp.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.almevan.frp.engine.model.DailySchedule;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.util.Platform;

/**
 * Singleton holding the engine settings read from s2s.properties and the
 * s2s* system properties.
 */
public class FRPGlobals {

    /**
     * Values for filterFiletype, chosen in initGlobals from the text of s2s.filter.filetype; any
     * text other than FILTER_DIR or FILTER_FILE maps to FILTER_ALL.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_FILE = 1;
    public static final int FILTER_DIR = 2;

    private int _configStopPort = 9301;
    private int _engineStopPort = 9300;
    private int _helperStopPort = 9311;
    /**
     * Default differential-sync threshold and maximum, used unless s2s.dsync.size,
     * s2s.dsync.threshold or s2s.dsync.max parse as longs.
     */
    private long _dsync_threshold = 10000000L;
    private long _dsync_max = 10000000000L;
    private int _bulkTxThreshold = 5000;
    /**
     * Holds port numbers as decimal strings, so isBlockedPort has to look them up by the string
     * form of the port.
     */
    private List _blockedPortList = new ArrayList();
    /**
     * Used only when s2s.blocked.ports is absent or has no tokens; these are fixed numbers and do
     * not follow any stop port changed later in initGlobals.
     */
    private static final int[] _defaultBlockedPorts = {0, 9300, 9301, 9311};
    /**
     * The 8-byte array is returned by getIVBytes when cryptAlgo is Blowfish, and the 16-byte
     * iv_aes array for any other algorithm.
     */
    private static byte[] iv = {-114, 18, 57, -100, 7, 114, 111, 90};
    private static byte[] iv_aes = {-114, 18, 57, -100, 7, 114, 111, 90, -114,
	    18, 57, -100, 7, 114, 111, 90};

    /**
     * Single shared instance, created by getInstance and cleared by close.
     */
    private static FRPGlobals globals = null;
    /**
     * Merged table of s2s.properties plus the s2s* system properties; loadProperties replaces it
     * on every load.
     */
    private Properties properties = null;
    /**
     * Settings written to s2s_ex.properties beside s2s.properties; it is emptied on every load and
     * filled only by the autostart setters.
     */
    private Properties _s2s_extra_properties = null;

    static {
	// The static block runs once at class load, before any instance exists, so the default locale
	// is US and the directories are present even if construction later fails.
	Locale.setDefault(Locale.US);

	// create etc/ directory if missing
	File dir = new File(FRPGlobals.INSTALL_DIR, "etc");

	// The exists check skips mkdirs when the directory is already there; a failed mkdirs returns
	// false and is not checked.
	if (!dir.exists())
	    dir.mkdirs();

	// create logs/ directory if missing
	dir = new File(FRPGlobals.INSTALL_DIR, "logs");

	if (!dir.exists())
	    dir.mkdirs();

	// DATA_DIR and INSTALL_DIR are compile-time string constants, so they are usable here although
	// they are declared further down.
	dir = new File(FRPGlobals.DATA_DIR, "logs");

	if (!dir.exists())
	    dir.mkdirs();
    }

    private Log log;

    private String userAgent;

    public static final String INSTALL_DIR = ".";

    private int defaultS2SPort;
    private String version;
    private String build;
    private String appVersion;
    private int jobLogKeepDays;
    private String maxJobLogSize;
    private int fbuf;
    public static final String DATA_DIR = "./data";
    private String cryptAlgo;

    private int tcpBufferSize;
    private int tcpKeepAliveInterval;
    private int tcpSessionInactivityTimeout;
    private int tcpResponseTimeout;
    private int tcpConnectTimeout;
    private int tcpListenerTimeout;
    private int tcpListenerBacklog;
    private List tcpExcludeIPs = new ArrayList();

    public static final String LOG_DIR = "./logs";

    private boolean aclOptionEnabled;
    private boolean linkOptionEnabled;
    private boolean realtimeOptionEnabled;
    private boolean realtimeAcl;
    private String realtimeFSChangeFile;

    /**
     * Realtime tuning defaults; initGlobals replaces each of them only when its property parses,
     * except the two intervals below, which have no default of their own.
     */
    private int realtimeEventWriteInterval = 10;
    private int realtimeEventsReadInterval = 100;
    private long realtimeDirWalkInterval;
    private long realtimeMaxJobInterval;
    private int realtimeEventBufferSize = 100;
    private int realtimeEventBufferSizeForNetworkDrive = 64;
    private int realtimeEventsThreshold = 0;
    private long realtimeSilentBeforeTrigger = 1000;
    private long realtimeMaxTriggerDelay = 15000;
    private int realtimeMaxEventsPerReplication = 10000;
    private boolean realtimeTraceEvents = false;
    private boolean realtimeIgnoreJobSchedule = false;

    private boolean lockSourceFile = false;
    private boolean lockTargetFile = false;

    private boolean twoWayEnforceSysTimeSync = true;
    private long twoWayMaxSystemTimeDiff = 30000;

    private boolean filterRegex;
    private boolean filterFullpath;
    private int filterFiletype;

    private boolean testLockOnTarget;
    private boolean testLockOnSource;

    private boolean autoDiscoveryEnabled = true;

    private boolean safeModeRecovery = true;

    private int sendRetries = 5;

    public int getSendRetries() {
	return sendRetries;
    }

    public void setSendRetries(int sendRetries) {
	this.sendRetries = sendRetries;
    }

    /**
     * Fixed protocol strings handed out through getFrpWelcomeMesg, getOk and getError.
     */
    private final String frpWelcomeMesg = "FRP Node Ready";

    private final String ok = "OK";

    private final String error = "ERROR";

    private long checkWritabilityThreshold = -1;

    /**
     * Private so that instances come only from getInstance; every default must be set before
     * initGlobals runs, because the parsing there only overwrites values for keys that are present
     * and valid.
     */
    private FRPGlobals() {
	log = Log.getLogFor(getClass());
	userAgent = "S2S-HTTP-NODE";
	defaultS2SPort = 9200;

	version = "4.3";
	build = "0";
	// appVersion is version, a dot and build, e.g. "4.3" and "0" give "4.3.0"; initGlobals
	// rebuilds it if a build number is found.
	appVersion = new StringBuffer(version).append('.').append(build)
		.toString();

	jobLogKeepDays = 7;
	maxJobLogSize = "300KB";
	fbuf = 32000;
	cryptAlgo = "Blowfish";
	tcpBufferSize = 0;
	tcpKeepAliveInterval = 60000;
	tcpSessionInactivityTimeout = 300000;
	tcpResponseTimeout = 15000;
	tcpConnectTimeout = 5000;
	tcpListenerTimeout = 5000;
	tcpListenerBacklog = 10;

	initGlobals();
    }

    /**
     * Cached Class object used to find the properties resources; saveProperties, loadProperties
     * and initGlobals each fill it lazily through Class.forName.
     */
    static Class frpGlobalsClass;

    /**
     * Returns singleton instance
     */
    public synchronized static FRPGlobals getInstance() {

	// Synchronized on the class, so concurrent first callers still build only one instance; after
	// close, the next call rebuilds it and rereads the file and system properties.
	if (globals == null)
	    globals = new FRPGlobals();

	return globals;
    }

    /**
     * Writes the in-memory settings back to the file the s2s.properties resource came from, then
     * writes the extra settings to s2s_ex.properties in the same directory. Errors from either
     * write are logged as warnings and not rethrown.
     */
    private synchronized void saveProperties() {
	OutputStream os = null;
	File file = null;

	try {
	    // An empty table is never written, so a failed load cannot overwrite the file with
	    // nothing.
	    if (properties.size() > 0) {
		Class clazz = frpGlobalsClass;
		if (clazz == null) {
		    try {
			clazz = Class
				.forName("net.almevan.frp.engine.FRPGlobals");
		    } catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		    }
		    frpGlobalsClass = clazz;
		}
		// The resource URL gives the on-disk location; this works only when s2s.properties is a
		// plain file and not an entry inside a jar.
		URL url = clazz.getResource("/s2s.properties");
		// URL paths are percent-encoded, so a directory such as "my dir" shows up as "my%20dir"
		// and must be decoded before it can be opened as a File.
		file = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
		// Values that came from -Ds2s... options are swapped back to the file's own values, so a
		// command-line override is not made permanent in the file.
		Properties stored = withoutSystemOverrides(url);
		os = new FileOutputStream(file);
		stored.store(os, "--- " + String.valueOf(new Date())
			+ " ---");
	    }
	} catch (Exception e) {
	    log.warn(e.getMessage());
	} finally {
	    if (os != null) {
		try {
		    os.close();
		} catch (IOException e) {
		    log.error(e.getMessage());
		    log.debug("", e);
		}
	    }
	}

	try {
	    if (_s2s_extra_properties.size() > 0) {
		// The extra file is placed in the same directory as s2s.properties, found through the file
		// resolved in the first block.
		File f = new File(file.getParentFile(), "s2s_ex.properties");
		os = new FileOutputStream(f);
		_s2s_extra_properties.store(os, "--- " + String.valueOf(new Date())
			+ " ---");
	    }
	} catch (Exception e) {
	    log.warn(e.getMessage());
	} finally {
	    if (os != null) {
		try {
		    os.close();
		} catch (IOException e) {
		    log.error(e.getMessage());
		    log.debug("", e);
		}
	    }
	}
    }

    /**
     * Returns a copy of properties for saving. Each system property starting with "s2s" whose
     * value still equals the copy's value gets its value from the file on disk, or is dropped when
     * the file lacks that key. Example: the file has s2s.acl=false and -Ds2s.acl=true is set, so
     * memory holds true and the copy gets false back. If a caller has since changed s2s.acl to
     * another value, the values differ and the new one is kept.
     */
    private Properties withoutSystemOverrides(URL url) throws IOException {
	Properties out = new Properties();
	// Works on a copy so that the live table, which still holds the overrides, is not changed by
	// saving.
	out.putAll(properties);
	Properties onDisk = new Properties();
	InputStream in = url.openStream();
	try {
	    onDisk.load(in);
	} finally {
	    in.close();
	}
	// Reads the current file fresh instead of keeping an earlier copy, so the restored values are
	// what is on disk right now.
	Enumeration keys = System.getProperties().keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    if (key.startsWith("s2s")
		    && System.getProperty(key).equals(out.getProperty(key))) {
		if (onDisk.getProperty(key) != null)
		    out.setProperty(key, onDisk.getProperty(key));
		else
		    out.remove(key);
	    }
	}
	return out;
    }

    /**
     * Rebuilds properties from scratch: first the s2s.properties resource, then every system
     * property whose name starts with "s2s", so command-line values win over the file. If the
     * resource is missing, the stream is null, load throws, the warning is logged and the table
     * stays empty but usable.
     */
    private synchronized void loadProperties() {
	InputStream is = null;
	try {
	    properties = new Properties();
	    // The extra settings start empty on every load, including the reload done by
	    // setProperties.
	    _s2s_extra_properties = new Properties();
	    Class clazz = frpGlobalsClass;
	    if (clazz == null) {
		try {
		    clazz = Class.forName("net.almevan.frp.engine.FRPGlobals");
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
		frpGlobalsClass = clazz;
	    }
	    is = clazz.getResourceAsStream("/s2s.properties");
	    properties.load(is);
	} catch (Exception e) {
	    log.warn(e.getMessage());
	} finally {
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException ioe) {
		    log.debug("", ioe);
		}
	    }
	}
	// This overlay runs after the load even when loading failed, so system properties alone can
	// still configure the engine.
	Properties system_properties = System.getProperties();
	Enumeration enumeration = system_properties.keys();
	while (enumeration.hasMoreElements()) {
	    String key = (String) enumeration.nextElement();
	    if (key.startsWith("s2s")) {
		String value = system_properties.getProperty(key);
		properties.setProperty(key, value);
	    }
	}
	// Logs the whole merged table at info level, every key and value.
	log.info(new StringBuffer("Properties: ").append(
		properties.toString()).toString());
    }

    /**
     * Applies all settings. It reads s2s.build.number, reloads the merged properties, and then
     * handles each key in turn; a missing key leaves or sets a default, and a bad number either
     * keeps the current value or sets a fixed fallback, depending on the key. Some keys depend on
     * earlier ones, so the order of the blocks matters.
     */
    private synchronized void initGlobals() {
	InputStream is = null;

	try {
	    Class clazz = frpGlobalsClass;
	    if (clazz == null) {
		try {
		    clazz = Class.forName("net.almevan.frp.engine.FRPGlobals");
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
		frpGlobalsClass = clazz;
	    }
	    is = clazz.getResourceAsStream("/s2s.build.number");

	    // This local table holds only the build number and hides the properties field until
	    // loadProperties runs below.
	    Properties properties = new Properties();
	    properties.load(is);

	    String buildNumber = properties.getProperty("build.number");

	    // If the resource is missing or has no build.number, build stays "0"; e.g. build.number=17
	    // makes appVersion "4.3.17".
	    if (buildNumber != null) {
		build = buildNumber;
		appVersion = new StringBuffer(version).append('.')
			.append(build).toString();
	    }
	} catch (Exception e) {
	    log.error(e.getMessage());
	} finally {
	    if (is != null)
		try {
		    is.close();
		} catch (IOException ioe) {
		}
	}

	// override parameters
	loadProperties();
	// Sets jetty.home for the JVM to the install directory "." on every load.
	System.setProperty("jetty.home", INSTALL_DIR);

	// The algorithm name also decides getCryptKeySize and getIVBytes; any text is accepted without
	// checking.
	String value = properties.getProperty("s2s.crypto");
	if (value != null) {
	    cryptAlgo = value;
	    log.debug(new StringBuffer("Set Crypto to ").append(value).toString());
	}

	value = properties.getProperty("s2s.log.size");
	if (value != null)
	    setMaxJobLogSize(value);

	// An unparsable s2s.log.days gives 15, not the constructor default of 7.
	value = properties.getProperty("s2s.log.days");
	if (value != null) {
	    try {
		setJobLogKeepDays(Integer.parseInt(value));
	    } catch (Exception e) {
		setJobLogKeepDays(15);
	    }
	}

	// The socket buffer size also sizes fbuf at twice its value, and setFbuf replaces anything
	// below 1024 with 32000. Example: 8192 gives fbuf 16384, while 400 gives 800 and then 32000.
	value = properties.getProperty("s2s.buffer.size");
	if (value != null) {
	    try {
		setTcpBufferSize(Integer.parseInt(value));
		setFbuf(getTcpBufferSize() * 2);
	    } catch (Exception e) {
		setTcpBufferSize(0);
		setFbuf(32000);
	    }
	}

	// An unparsable s2s.block.size gives 25000, not the field default of 5000.
	value = properties.getProperty("s2s.block.size");
	if (value != null) {
	    try {
		setTxBlockSize(Integer.parseInt(value));
	    } catch (Exception e) {
		setTxBlockSize(25000);
	    }
	}

	// Both keys set the same threshold, and s2s.dsync.threshold is read second, so it wins when
	// both are present; unparsable values are ignored.
	value = properties.getProperty("s2s.dsync.size");
	if (value != null) {
	    try {
		setDSyncThreshold(Long.parseLong(value));
	    } catch (Exception e) {
	    }
	}
	value = properties.getProperty("s2s.dsync.threshold");
	if (value != null) {
	    try {
		setDSyncThreshold(Long.parseLong(value));
	    } catch (Exception e) {
	    }
	}
	// Zero or a negative value stores Long.MAX_VALUE instead.
	value = properties.getProperty("s2s.dsync.max");
	if (value != null) {
	    try {
		long max = Long.parseLong(value);
		if (max <= 0)
		    max = Long.MAX_VALUE;
		setDSyncMax(max);
	    } catch (Exception e) {
	    }
	}
	// An absent key is passed on as "", which setBlockedPorts turns into the default port list.
	value = properties.getProperty("s2s.blocked.ports");
	if (value != null) {
	    setBlockedPorts(value);
	} else
	    setBlockedPorts("");
	// The four TCP time settings are given in seconds, raised to a minimum and stored in
	// milliseconds. Example: connect_timeout=1 becomes 3 and then 3000 ms; an unparsable value
	// only logs a warning and keeps the constructor default.
	value = properties.getProperty("s2s.tcp.connect_timeout");
	if (value != null) {
	    try {
		int n = Integer.parseInt(value);
		if (n < 3)
		    n = 3;
		setTcpConnectTimeout(n * 1000);
	    } catch (Exception e) {
		log.warn("Parameter s2s.tcp.conenct_timeout has an invalid value");
	    }
	}
	value = properties.getProperty("s2s.tcp.session_inactivity_timeout");
	if (value != null) {
	    try {
		int n = Integer.parseInt(value);
		if (n < 5)
		    n = 5;
		setTcpSessionInactivityTimeout(n * 1000);
	    } catch (Exception e) {
		log
			.warn("Parameter s2s.tcp.session_inactivity_timeout has an invalid value");
	    }
	}
	value = properties.getProperty("s2s.tcp.keep_alive_interval");
	if (value != null) {
	    try {
		int n = Integer.parseInt(value);
		if (n < 10)
		    n = 10;
		setTcpKeepAliveInterval(n * 1000);
	    } catch (Exception e) {
		log.warn("Parameter s2s.tcp.keep_alive_interval has an "
			+ "invalid value");
	    }
	}
	value = properties.getProperty("s2s.tcp.response_timeout");
	if (value != null) {
	    try {
		int n = Integer.parseInt(value);
		if (n < 5)
		    n = 5;
		setTcpResponseTimeout(n * 1000);
	    } catch (Exception e) {
		log.warn("Parameter s2s.tcp.response_timeout has an invalid "
			+ "value");
	    }
	}

	// The raw text is split on commas by Utils.makeList and replaces the whole exclusion list.
	value = properties.getProperty("s2s.tcp.exclude_ips");
	if (value != null) {
	    List ip_list = Utils.makeList(value, ",");
	    setTcpExcludeIPs(ip_list);
	}

	// For all three stop ports, an unparsable value falls back to the same number as the field's
	// initializer.
	value = properties.getProperty("s2s.helper.stop.port");
	if (value != null) {
	    try {
		setHelperStopPort(Integer.parseInt(value));
	    } catch (Exception e) {
		setHelperStopPort(9311);
	    }
	}
	value = properties.getProperty("s2s.config.stop.port");
	if (value != null) {
	    try {
		setConfigStopPort(Integer.parseInt(value));
	    } catch (Exception e) {
		setConfigStopPort(9301);
	    }
	}
	value = properties.getProperty("s2s.engine.stop.port");
	if (value != null) {
	    try {
		setEngineStopPort(Integer.parseInt(value));
	    } catch (Exception e) {
		setEngineStopPort(9300);
	    }
	}
	// Boolean keys compare with equalsIgnoreCase("true"), so "TRUE" enables the option, any other
	// text disables it, and only an absent key takes the default (true here).
	value = properties.getProperty("s2s.acl");
	if (value != null)
	    setAclOptionEnabled(value.equalsIgnoreCase("true"));
	else
	    setAclOptionEnabled(true);
	value = properties.getProperty("s2s.symlink");
	if (value != null)
	    setLinkOptionEnabled(value.equalsIgnoreCase("true"));
	else
	    setLinkOptionEnabled(true);

	value = properties.getProperty("s2s.realtime");
	if (value != null)
	    setRealtimeOptionEnabled(value.equalsIgnoreCase("true"));
	else
	    setRealtimeOptionEnabled(false);

	value = properties.getProperty("s2s.realtime.fschange_file");
	if (value != null)
	    setRealtimeFSChangeFile(value);
	else
	    setRealtimeFSChangeFile("/proc/fschange");

	// On platforms other than Windows and OS X, realtime mode needs the change file to exist and
	// be readable; otherwise it is switched off even when s2s.realtime=true.
	if (!Platform.isWindows() && !Platform.isOSX()) {
	    File procFSChangeFile = new File(getRealtimeFSChangeFile());
	    if (!procFSChangeFile.exists()) {
		log
			.warn("'" + procFSChangeFile + "' doesn't exist - RT functionality will be unavailbale");
		setRealtimeOptionEnabled(false);
	    } else {
		if (!procFSChangeFile.canRead()) {
		    log
			    .warn("'" + procFSChangeFile + "' exist, but unreadbale, please, check permissions");
		    setRealtimeOptionEnabled(false);
		}
	    }
	}

	value = properties.getProperty("s2s.realtime.acl");
	if (value != null)
	    setRealtimeAcl(value.equalsIgnoreCase("true"));
	else
	    setRealtimeAcl(false);
	// Given in minutes and stored in milliseconds, e.g. 30 becomes 1,800,000; an absent or
	// unparsable value uses the DailySchedule constant.
	value = properties.getProperty("s2s.realtime.dir_walk_interval");
	if (value != null) {
	    try {
		setRealtimeDirWalkInterval(Long.parseLong(value) * 60 * 1000);
	    } catch (NumberFormatException e) {
		setRealtimeDirWalkInterval(DailySchedule.TWENTY_FOUR_HOURS_MS);
	    }
	} else
	    setRealtimeDirWalkInterval(DailySchedule.TWENTY_FOUR_HOURS_MS);
	value = properties.getProperty("s2s.realtime.max_job_interval");
	if (value != null) {
	    try {
		setRealtimeMaxJobInterval(Long.parseLong(value) * 60 * 1000);
	    } catch (NumberFormatException e) {
		setRealtimeMaxJobInterval(DailySchedule.ONE_HOUR_MS);
	    }
	} else
	    setRealtimeMaxJobInterval(DailySchedule.ONE_HOUR_MS);

	value = properties.getProperty("s2s.realtime.events_buffer_size");
	if (value != null) {
	    try {
		setRealtimeEventBufferSize(Integer.parseInt(value));
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties
		.getProperty("s2s.realtime.network_drives_events_buffer_size");
	if (value != null) {
	    try {
		setRealtimeEventBufferSizeForNetworkDrive(Integer.parseInt(value));
	    } catch (NumberFormatException e) {
	    }
	}

	// Capped at 1000 with no lower bound, and an unparsable value keeps the field default of 100.
	value = properties.getProperty("s2s.realtime.events_read_interval");
	if (value != null) {
	    try {
		int interval = Integer.parseInt(value);
		if (interval > 1000)
		    interval = 1000;
		setRealtimeEventsReadInterval(interval);
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties.getProperty("s2s.realtime.event_write_interval");
	if (value != null) {
	    try {
		int interval = Integer.parseInt(value);
		// Capped at 100, so e.g. 250 is stored as 100.
		if (interval > 100)
		    interval = 100;
		setRealtimeEventWriteInterval(interval);
	    } catch (NumberFormatException e) {
	    }
	}

	// Negative thresholds become 0.
	value = properties.getProperty("s2s.realtime.events_threshold");
	if (value != null) {
	    try {
		int threshold = Integer.parseInt(value);
		if (threshold < 0)
		    threshold = 0;
		setRealtimeEventsThreshold(threshold);
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties.getProperty("s2s.realtime.silent_before_trigger");
	if (value != null) {
	    try {
		// Parsed as an int and widened to long, so values beyond the int range fail to parse and
		// the default of 1000 stays.
		long duration = Integer.parseInt(value);
		if (duration < 0)
		    duration = 0;
		setRealtimeSilentBeforeTrigger(duration);
	    } catch (NumberFormatException e) {
	    }
	}

	// This block must come after silent_before_trigger, because a delay below the silence time is
	// raised to it. Example: silent 5000 and delay 2000 store 5000. A negative delay becomes 0
	// without that comparison.
	value = properties.getProperty("s2s.realtime.max_trigger_delay");
	if (value != null) {
	    try {
		long maxDelay = Integer.parseInt(value);
		if (maxDelay < 0)
		    maxDelay = 0;
		else if (maxDelay < getRealtimeSilentBeforeTrigger()) {
		    log
			    .warn("Parameter s2s.realtime.max_trigger_delay can not be less s2s.realtime.silent_before_trigger");
		    maxDelay = getRealtimeSilentBeforeTrigger();
		}
		setRealtimeMaxTriggerDelay(maxDelay);
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties.getProperty("s2s.realtime.max_events_per_replication");
	if (value != null) {
	    try {
		int max = Integer.parseInt(value);
		// A negative limit resets to 10000, while 0 is stored as given.
		if (max < 0)
		    max = 10000;
		setRealtimeMaxEventsPerReplication(max);
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties.getProperty("s2s.2way.enforce_sys_time_sync");
	if (value != null) {
	    setTwoWayEnforceSysTimeSync(value.equalsIgnoreCase("true"));
	} else {
	    setTwoWayEnforceSysTimeSync(true);
	}

	// Negative values are ignored and the default of 30000 stays.
	value = properties.getProperty("s2s.2way.max_sys_time_diff");
	if (value != null) {
	    try {
		long max = Long.parseLong(value);
		if (max >= 0)
		    setTwoWayMaxSystemTimeDiff(max);
	    } catch (NumberFormatException e) {
	    }
	}

	value = properties.getProperty("s2s.realtime.trace_events");
	if (value != null) {
	    setRealtimeTraceEvents(value.equalsIgnoreCase("true"));
	} else
	    setRealtimeTraceEvents(false);

	value = properties.getProperty("s2s.realtime.ignore_job_schedule");
	if (value != null) {
	    setRealtimeIgnoreJobSchedule(value.equalsIgnoreCase("true"));
	} else
	    setRealtimeIgnoreJobSchedule(false);

	value = properties.getProperty("s2s.filter.regex");
	if (value != null) {
	    setFilterRegex(value.equalsIgnoreCase("true"));
	} else
	    setFilterRegex(false);

	value = properties.getProperty("s2s.filter.fullpath");
	if (value != null) {
	    setFilterFullpath(value.equalsIgnoreCase("true"));
	} else
	    setFilterFullpath(false);

	value = properties.getProperty("s2s.filter.filetype");
	if (value != null) {
	    if (value.equalsIgnoreCase("FILTER_DIR")) {
		setFilterFiletype(FILTER_DIR);
	    } else if (value.equalsIgnoreCase("FILTER_FILE")) {
		setFilterFiletype(FILTER_FILE);
	    } else {
		setFilterFiletype(FILTER_ALL);
	    }
	} else
	    setFilterFiletype(FILTER_ALL);

	// Any parsable int is taken, negative values included; an unparsable value gives 5.
	value = properties.getProperty("s2s.file.retry.count");
	if (value != null) {
	    try {
		int retries = Integer.parseInt(value);
		setSendRetries(retries);
	    } catch (NumberFormatException e) {
		setSendRetries(5);
	    }
	}

	value = properties.getProperty("s2s.misc.test_lock_on_target");
	if (value != null)
	    setTestLockOnTarget(value.equalsIgnoreCase("true"));
	else
	    setTestLockOnTarget(true);

	value = properties.getProperty("s2s.misc.test_lock_on_source");
	if (value != null)
	    setTestLockOnSource(value.equalsIgnoreCase("true"));
	else
	    setTestLockOnSource(true);

	value = properties.getProperty("s2s.lock.source_file");
	if (value != null)
	    setLockSourceFile(value.equalsIgnoreCase("true"));
	else
	    setLockSourceFile(false);

	value = properties.getProperty("s2s.lock.target_file");
	if (value != null)
	    setLockTargetFile(value.equalsIgnoreCase("true"));
	else
	    setLockTargetFile(false);

	value = properties.getProperty("s2s.enable_auto_discovery");
	if (value != null)
	    setAutoDiscoveryEnabled(value.equalsIgnoreCase("true"));
	else
	    setAutoDiscoveryEnabled(true);

	value = properties.getProperty("s2s.enable_safe_mode_recovery");
	if (value != null)
	    setSafeModeRecovery(value.equalsIgnoreCase("true"));
	else
	    setSafeModeRecovery(true);
    }

    /**
     * Builds _blockedPortList from text split on ',', ':' or ';'. Exactly "0" leaves the list
     * empty; text with no tokens, e.g. "" or ",,", loads the default ports; otherwise each token
     * that parses as an int is added and the rest are skipped. Example: "8080; x ,9300" gives
     * [8080, 9300].
     */
    private void setBlockedPorts(String s) {
	_blockedPortList = new ArrayList();

	// Only the exact text "0" means no blocked ports; "0,9300" is tokenized and blocks both ports
	// 0 and 9300.
	if (s.equals("0"))
	    return;

	StringTokenizer tokenizer = new StringTokenizer(s, ",:;");

	if (tokenizer.countTokens() == 0) {
	    for (int i = 0; i < _defaultBlockedPorts.length; i++)
		_blockedPortList.add(new StringBuffer().append(
			_defaultBlockedPorts[i]).toString());
	} else {
	    while (tokenizer.hasMoreTokens()) {
		try {
		    // Parsing and re-formatting normalizes the token, so " 08080" is stored as "8080" and
		    // matches the string isBlockedPort builds.
		    int port = Integer.parseInt(tokenizer.nextToken().trim());
		    _blockedPortList.add(new StringBuffer().append(port)
			    .toString());
		} catch (Exception e) {
		}
	    }
	}

	log.debug(new StringBuffer("Blocked Ports: ").append(
		_blockedPortList.toString()).toString());
    }

    private void setDSyncThreshold(long threshold) {
	_dsync_threshold = threshold;
    }

    public long getDSyncThreshold() {
	return _dsync_threshold;
    }

    private void setDSyncMax(long max) {
	_dsync_max = max;
    }

    public long getDSyncMax() {
	return _dsync_max;
    }

    private void setTxBlockSize(int blockSize) {
	_bulkTxThreshold = blockSize;
    }

    public String getAppVersion() {
	return appVersion;
    }

    public String getBuild() {
	return build;
    }

    public long getCheckWritabilityThreshold() {
	return checkWritabilityThreshold;
    }

    public String getCryptAlgo() {
	return cryptAlgo;
    }

    /**
     * Blowfish gives 56 and every other algorithm name gives 128, with case ignored.
     */
    public int getCryptKeySize() {
	if ("Blowfish".equalsIgnoreCase(cryptAlgo))
	    return 56;
	else
	    return 128;
    }

    public int getDefaultS2SPort() {
	return defaultS2SPort;
    }

    public String getError() {
	return error;
    }

    public int getFbuf() {
	return fbuf;
    }

    public String getFrpWelcomeMesg() {
	return frpWelcomeMesg;
    }

    public int getJobLogKeepDays() {
	return jobLogKeepDays;
    }

    public Log getLog() {
	return log;
    }

    /**
     * A size ending in a digit is taken as kilobytes, e.g. "500" returns "500KB", while "2MB" or
     * an empty string is returned as is.
     */
    public String getMaxJobLogSize() {
	if (maxJobLogSize.length() > 0
		&& Character.isDigit(maxJobLogSize.charAt(maxJobLogSize.length() - 1)))
	    return new StringBuffer(String.valueOf(maxJobLogSize)).append("KB").toString();
	return maxJobLogSize;
    }

    public String getOk() {
	return ok;
    }

    public int getTcpBufferSize() {
	return tcpBufferSize;
    }

    public int getTcpListenerBacklog() {
	return tcpListenerBacklog;
    }

    public int getTcpListenerTimeout() {
	return tcpListenerTimeout;
    }

    public int getTcpSessionInactivityTimeout() {
	return tcpSessionInactivityTimeout;
    }

    public String getUserAgent() {
	return userAgent;
    }

    public String getVersion() {
	return version;
    }

    private void setAppVersion(String appVersion) {
	this.appVersion = appVersion;
    }

    private void setBuild(String build) {
	this.build = build;
    }

    private void setCheckWritabilityThreshold(long threshold) {
	checkWritabilityThreshold = threshold;
    }

    private void setCryptAlgo(String cryptAlgo) {
	this.cryptAlgo = cryptAlgo;
    }

    private void setDefaultS2SPort(int port) {
	defaultS2SPort = port;
    }

    private void setFbuf(int size) {
	// Sizes below 1024 are replaced with 32000, which covers the 0 that s2s.buffer.size=0
	// produces.
	if (size < 1024)
	    size = 32000;
	fbuf = size;
    }

    private void setJobLogKeepDays(int days) {
	jobLogKeepDays = days;
    }

    private void setLog(Log log) {
	this.log = log;
    }

    private void setMaxJobLogSize(String maxJobLogSize) {
	this.maxJobLogSize = maxJobLogSize;
    }

    private void setTcpBufferSize(int bufferSize) {
	tcpBufferSize = bufferSize;
    }

    private void setTcpListenerBacklog(int backlog) {
	tcpListenerBacklog = backlog;
    }

    private void setTcpListenerTimeout(int timeout) {
	tcpListenerTimeout = timeout;
    }

    private void setTcpSessionInactivityTimeout(int timeout) {
	tcpSessionInactivityTimeout = timeout;
    }

    private void setUserAgent(String userAgent) {
	this.userAgent = userAgent;
    }

    private void setVersion(String version) {
	this.version = version;
    }

    /**
     * Reads only the in-memory extra settings, which are emptied on each load, so this returns
     * null until setConfAutoStart has been called since the last load.
     */
    public String getConfAutoStart() {
	return _s2s_extra_properties.getProperty("s2s.conf.autostart");
    }

    public void setConfAutoStart(String autostart) {
	_s2s_extra_properties.setProperty("s2s.conf.autostart", autostart);
	// Every autostart change rewrites both s2s.properties and s2s_ex.properties at once.
	saveProperties();
    }

    public String getNodeAutoStart() {
	return _s2s_extra_properties.getProperty("s2s.node.autostart");
    }

    public void setNodeAutoStart(String autostart) {
	_s2s_extra_properties.setProperty("s2s.node.autostart", autostart);
	saveProperties();
    }

    /**
     * Looks up the merged table as it stood after the last load.
     */
    public String getProperty(String key) {
	try {
	    return properties.getProperty(key);
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Fills the map with this node's version and feature flags. Differential sync and bulk
     * transfer are always reported true, while the ACL, symlink and realtime entries come from the
     * runtime classes and not from this object's own flags.
     */
    public void populateCapabilities(Map capabilitiesMap) {
	capabilitiesMap.put("s2s.version", getAppVersion());
	capabilitiesMap.put("diff.sync", Boolean.TRUE);
	capabilitiesMap.put("bulk.transfer", Boolean.TRUE);
	capabilitiesMap.put("s2s.acl", FRPRuntime.isAclTranferEnabled());
	capabilitiesMap.put("s2s.symlink", FRPRuntime.isLinkTranferEnabled());
	// Filenames are reported case-sensitive when the path separator is '/'.
	capabilitiesMap.put("case.sensitive.filenames", new Boolean(
		File.separatorChar == '/'));
	capabilitiesMap.put("s2s.realtime", FRPRealTimeRuntime
		.isRealTimeReplEnabled());
	// The local clock in milliseconds at the time of the call.
	capabilitiesMap.put("system.current_time", new Long(System
		.currentTimeMillis()));
    }

    /**
     * Returns the 8-byte array for Blowfish, which uses 64-bit blocks, and the 16-byte array for
     * any other algorithm, matching AES's 128-bit block.
     */
    public byte[] getIVBytes() {
	if ("Blowfish".equalsIgnoreCase(cryptAlgo))
	    return iv;
	else
	    return iv_aes;
    }

    public int getBulkTxThreshold() {
	return _bulkTxThreshold;
    }

    /**
     * Clears only the static reference and does not synchronize like getInstance; code that still
     * holds the old instance keeps using it.
     */
    public static void close() {
	globals = null;
    }

    public int getHelperStopPort() {
	return _helperStopPort;
    }

    public void setHelperStopPort(int _helperStopPort) {
	this._helperStopPort = _helperStopPort;
    }

    public int getEngineStopPort() {
	return _engineStopPort;
    }

    public void setEngineStopPort(int stopPort) {
	_engineStopPort = stopPort;
    }

    public int getConfigStopPort() {
	return _configStopPort;
    }

    public void setConfigStopPort(int stopPort) {
	_configStopPort = stopPort;
    }

    /**
     * A port counts as blocked if its decimal string is in the list or it is above 65534. Example:
     * 65535 is always blocked, while a negative port is blocked only if it was listed.
     */
    public boolean isBlockedPort(int tcpipPort) {
	log.debug(new StringBuffer("Validating port ").append(tcpipPort)
		.toString());

	if (_blockedPortList.contains(new StringBuffer().append(tcpipPort)
		.toString())
		|| tcpipPort > 65534)
	    return true;
	else
	    return false;
    }

    public boolean isAclOptionEnabled() {
	return aclOptionEnabled;
    }

    public boolean isLinkOptionEnabled() {
	return linkOptionEnabled;
    }

    public void setAclOptionEnabled(boolean optionEnabled) {
	this.aclOptionEnabled = optionEnabled;
    }

    private void setLinkOptionEnabled(boolean optionEnabled) {
	this.linkOptionEnabled = optionEnabled;
    }

    public int getFilterFiletype() {
	return filterFiletype;
    }

    public void setFilterFiletype(int filterFiletype) {
	this.filterFiletype = filterFiletype;
    }

    public boolean isFilterFullpath() {
	return filterFullpath;
    }

    public void setFilterFullpath(boolean filterFullpath) {
	this.filterFullpath = filterFullpath;
    }

    public boolean isFilterRegex() {
	return filterRegex;
    }

    public void setFilterRegex(boolean filterRegex) {
	this.filterRegex = filterRegex;
    }

    public boolean isRealtimeOptionEnabled() {
	return realtimeOptionEnabled;
    }

    public void setRealtimeOptionEnabled(boolean realtimeOptionEnabled) {
	this.realtimeOptionEnabled = realtimeOptionEnabled;
    }

    public long getRealtimeDirWalkInterval() {
	return realtimeDirWalkInterval;
    }

    public void setRealtimeDirWalkInterval(long realtimeDirWalkInterval) {
	this.realtimeDirWalkInterval = realtimeDirWalkInterval;
    }

    public boolean isRealtimeAcl() {
	return realtimeAcl;
    }

    public void setRealtimeAcl(boolean realtimeAcl) {
	this.realtimeAcl = realtimeAcl;
    }

    public String getRealtimeFSChangeFile() {
	return realtimeFSChangeFile;
    }

    public void setRealtimeFSChangeFile(String realtimeFSChangeFile) {
	this.realtimeFSChangeFile = realtimeFSChangeFile;
    }

    public int getRealtimeEventBufferSize() {
	return realtimeEventBufferSize;
    }

    public void setRealtimeEventBufferSize(int realtimeEventBufferSize) {
	this.realtimeEventBufferSize = realtimeEventBufferSize;
    }

    public int getRealtimeEventBufferSizeForNetworkDrive() {
	return realtimeEventBufferSizeForNetworkDrive;
    }

    public void setRealtimeEventBufferSizeForNetworkDrive(int bufferSize) {
	realtimeEventBufferSizeForNetworkDrive = bufferSize;
    }

    public long getRealtimeMaxJobInterval() {
	return realtimeMaxJobInterval;
    }

    public void setRealtimeMaxJobInterval(long maxInterval) {
	realtimeMaxJobInterval = maxInterval;
    }

    public int getRealtimeEventsReadInterval() {
	return realtimeEventsReadInterval;
    }

    public void setRealtimeEventsReadInterval(int realtimeEventsReadInterval) {
	this.realtimeEventsReadInterval = realtimeEventsReadInterval;
    }

    public int getRealtimeEventWriteInterval() {
	return realtimeEventWriteInterval;
    }

    public void setRealtimeEventWriteInterval(int realtimeEventWriteInterval) {
	this.realtimeEventWriteInterval = realtimeEventWriteInterval;
    }

    public void setRealtimeEventsThreshold(int realtimeEventsThreshold) {
	this.realtimeEventsThreshold = realtimeEventsThreshold;
    }

    public int getRealtimeEventsThreshold() {
	return realtimeEventsThreshold;
    }

    public boolean getRealtimeTraceEvents() {
	return realtimeTraceEvents;
    }

    public long getRealtimeSilentBeforeTrigger() {
	return realtimeSilentBeforeTrigger;
    }

    public void setRealtimeSilentBeforeTrigger(long duration) {
	realtimeSilentBeforeTrigger = duration;
    }

    public long getRealtimeMaxTriggerDelay() {
	return realtimeMaxTriggerDelay;
    }

    public void setRealtimeMaxTriggerDelay(long maxDelay) {
	realtimeMaxTriggerDelay = maxDelay;
    }

    public List getTcpExcludeIPs() {
	return tcpExcludeIPs;
    }

    public void setTcpExcludeIPs(List tcpExcludeIPs) {
	this.tcpExcludeIPs = tcpExcludeIPs;
    }

    public int getRealtimeMaxEventsPerReplication() {
	return realtimeMaxEventsPerReplication;
    }

    private void setRealtimeMaxEventsPerReplication(int max) {
	realtimeMaxEventsPerReplication = max;
    }

    private void setRealtimeTraceEvents(boolean trace) {
	realtimeTraceEvents = trace;
    }

    public int getTcpConenctTimeout() {
	return tcpConnectTimeout;
    }

    public void setTcpConnectTimeout(int tcpConnectTimeout) {
	this.tcpConnectTimeout = tcpConnectTimeout;
    }

    public int getTcpResponseTimeout() {
	return tcpResponseTimeout;
    }

    public void setTcpResponseTimeout(int tcpResponseTimeout) {
	this.tcpResponseTimeout = tcpResponseTimeout;
    }

    public long getTwoWayMaxSystemTimeDiff() {
	return twoWayMaxSystemTimeDiff;
    }

    public void setTwoWayMaxSystemTimeDiff(long twoWayMaxSystemTimeDiff) {
	this.twoWayMaxSystemTimeDiff = twoWayMaxSystemTimeDiff;
    }

    public boolean isTwoWayEnforceSysTimeSync() {
	return twoWayEnforceSysTimeSync;
    }

    public void setTwoWayEnforceSysTimeSync(boolean twoWayEnforceSysTimeSync) {
	this.twoWayEnforceSysTimeSync = twoWayEnforceSysTimeSync;
    }

    public int getTcpKeepAliveInterval() {
	return tcpKeepAliveInterval;
    }

    public void setTcpKeepAliveInterval(int tcpKeepAliveInterval) {
	this.tcpKeepAliveInterval = tcpKeepAliveInterval;
    }

    public boolean isTestLockOnTarget() {
	return testLockOnTarget;
    }

    public void setTestLockOnTarget(boolean testLockOnTarget) {
	this.testLockOnTarget = testLockOnTarget;
    }

    public boolean isTestLockOnSource() {
	return testLockOnSource;
    }

    public void setTestLockOnSource(boolean testLockOnSource) {
	this.testLockOnSource = testLockOnSource;
    }

    public boolean isLockSourceFile() {
	return lockSourceFile;
    }

    public void setLockSourceFile(boolean lockSourceFile) {
	this.lockSourceFile = lockSourceFile;
    }

    public boolean isLockTargetFile() {
	return lockTargetFile;
    }

    public void setLockTargetFile(boolean lockTargetFile) {
	this.lockTargetFile = lockTargetFile;
    }

    public boolean isAutoDiscoveryEnabled() {
	return autoDiscoveryEnabled;
    }

    public void setAutoDiscoveryEnabled(boolean autoDiscoveryEnabled) {
	this.autoDiscoveryEnabled = autoDiscoveryEnabled;
    }

    public boolean isSafeModeRecovery() {
	return safeModeRecovery;
    }

    public void setSafeModeRecovery(boolean safeModeRecovery) {
	this.safeModeRecovery = safeModeRecovery;
    }

    public boolean isRealtimeIgnoreJobSchedule() {
	return realtimeIgnoreJobSchedule;
    }

    public void setRealtimeIgnoreJobSchedule(boolean realtimeIgnoreJobSchedule) {
	this.realtimeIgnoreJobSchedule = realtimeIgnoreJobSchedule;
    }

    public Properties getProperties() {
	return properties;
    }

    /**
     * Replaces the table, writes it to disk without system overrides, then reloads. The reload
     * calls loadProperties, which replaces this table with the file plus system properties, so
     * only what saveProperties wrote survives. If the file cannot be written, the passed values
     * are lost.
     */
    public void setProperties(Properties properties) {
	this.properties = properties;
	log.debug("Save properties");
	saveProperties();
	log.debug("Reload properties");
	// Re-running initGlobals reparses every key, resets the extra settings to empty, and rereads
	// the build number.
	initGlobals();
    }

}
