package net.almevan.frp.config.log.types;

/**
 * Class ConfigurationThresholdType.
 */
public class ConfigurationThresholdType implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The Constant INFO_TYPE. */
	public static final int INFO_TYPE = 0;

	/** The Constant INFO. */
	public static final ConfigurationThresholdType INFO = new ConfigurationThresholdType(0, "info");

	/** The Constant DEBUG_TYPE. */
	public static final int DEBUG_TYPE = 1;

	/** The Constant DEBUG. */
	public static final ConfigurationThresholdType DEBUG = new ConfigurationThresholdType(1, "debug");

	/** The Constant FATAL_TYPE. */
	public static final int FATAL_TYPE = 2;

	/** The Constant FATAL. */
	public static final ConfigurationThresholdType FATAL = new ConfigurationThresholdType(2, "fatal");

	/** The Constant OFF_TYPE. */
	public static final int OFF_TYPE = 3;

	/** The Constant OFF. */
	public static final ConfigurationThresholdType OFF = new ConfigurationThresholdType(3, "off");

	/** The Constant ERROR_TYPE. */
	public static final int ERROR_TYPE = 4;

	/** The Constant ERROR. */
	public static final ConfigurationThresholdType ERROR = new ConfigurationThresholdType(4, "error");

	/** The Constant WARN_TYPE. */
	public static final int WARN_TYPE = 5;

	/** The Constant WARN. */
	public static final ConfigurationThresholdType WARN = new ConfigurationThresholdType(5, "warn");

	/** The Constant ALL_TYPE. */
	public static final int ALL_TYPE = 6;

	/** The Constant ALL. */
	public static final ConfigurationThresholdType ALL = new ConfigurationThresholdType(6, "all");

	/** The Constant NULL_TYPE. */
	public static final int NULL_TYPE = 7;

	/** The Constant NULL. */
	public static final ConfigurationThresholdType NULL = new ConfigurationThresholdType(7, "null");

	/** The _member table. */
	private static java.util.Hashtable _memberTable = init();

	/** The type. */
	private int type = -1;

	/** The string value. */
	private java.lang.String stringValue = null;

	// ----------------/
	// - Constructors -/
	// ----------------/

	/**
	 * Instantiates a new configuration threshold type.
	 * 
	 * @param type
	 *            the type
	 * @param value
	 *            the value
	 */
	private ConfigurationThresholdType(final int type, final java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	} // -- ConfigurationThresholdType(int, java.lang.String)

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method enumerate.
	 * 
	 * @return Enumeration
	 */
	public static java.util.Enumeration enumerate() {
		// Yields all eight constants, in no guaranteed order.
		return ConfigurationThresholdType._memberTable.elements();
	} // -- java.util.Enumeration enumerate()

	/**
	 * Returns the type of this ConfigurationThresholdType.
	 * 
	 * @return int
	 */
	public int getType() {
		// Type codes do not follow severity: INFO is 0, DEBUG 1, FATAL 2, ERROR 4 and WARN 5.
		// Comparing getType() values therefore does not rank levels.
		return this.type;
	} // -- int getType()

	/**
	 * Method init.
	 * 
	 * @return Hashtable
	 */
	private static java.util.Hashtable init() {
		// This runs during static initialization, so all eight constants must stay declared above
		// _memberTable; otherwise Hashtable.put would receive null and throw NullPointerException.
		final java.util.Hashtable members = new java.util.Hashtable();
		members.put("info", ConfigurationThresholdType.INFO);
		members.put("debug", ConfigurationThresholdType.DEBUG);
		members.put("fatal", ConfigurationThresholdType.FATAL);
		members.put("off", ConfigurationThresholdType.OFF);
		members.put("error", ConfigurationThresholdType.ERROR);
		members.put("warn", ConfigurationThresholdType.WARN);
		members.put("all", ConfigurationThresholdType.ALL);
		// "null" is a stored key, distinct from a Java null argument, which valueOf rejects.
		members.put("null", ConfigurationThresholdType.NULL);
		return members;
	} // -- java.util.Hashtable init()

	/**
	 * Method toString.
	 * 
	 * @return String
	 */
	public java.lang.String toString() {
		// toString yields exactly the key used in init, so valueOf(x.toString()) returns x.
		return this.stringValue;
	} // -- java.lang.String toString()

	/**
	 * Method valueOf.
	 * 
	 * @param string
	 *            the string
	 * @return ConfigurationThresholdType
	 */
	public static ConfigurationThresholdType valueOf(final java.lang.String string) {
		Object obj = null;
		if (string != null) {
			// Lookup is exact and case-sensitive: "warn" matches, "WARN" does not.
			obj = ConfigurationThresholdType._memberTable.get(string);
		}

		// A null argument and an unknown string both end here with IllegalArgumentException.
		if (obj == null) {
			final String err = "'" + string + "' is not a valid ConfigurationThresholdType";
			throw new IllegalArgumentException(err);
		}

		return (ConfigurationThresholdType) obj;
	} // -- ConfigurationThresholdType valueOf(java.lang.String)

}
