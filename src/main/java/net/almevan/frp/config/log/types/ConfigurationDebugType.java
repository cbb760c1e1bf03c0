package net.almevan.frp.config.log.types;

/**
 * Class ConfigurationDebugType.
 */
public class ConfigurationDebugType implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The Constant FALSE_TYPE. */
	public static final int FALSE_TYPE = 0;

	/** The Constant FALSE. */
	public static final ConfigurationDebugType FALSE = new ConfigurationDebugType(0, "false");

	/** The Constant NULL_TYPE. */
	public static final int NULL_TYPE = 1;

	/** The Constant NULL. */
	public static final ConfigurationDebugType NULL = new ConfigurationDebugType(1, "null");

	/** The Constant TRUE_TYPE. */
	public static final int TRUE_TYPE = 2;

	/** The Constant TRUE. */
	public static final ConfigurationDebugType TRUE = new ConfigurationDebugType(2, "true");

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
	 * Instantiates a new configuration debug type.
	 * 
	 * @param type
	 *            the type
	 * @param value
	 *            the value
	 */
	private ConfigurationDebugType(final int type, final java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	} // -- ConfigurationDebugType(int, java.lang.String)

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method enumerate.
	 * 
	 * @return Enumeration
	 */
	public static java.util.Enumeration enumerate() {
		// Hashtable enumeration order is not guaranteed and need not follow declaration order.
		return ConfigurationDebugType._memberTable.elements();
	} // -- java.util.Enumeration enumerate()

	/**
	 * Returns the type of this ConfigurationDebugType.
	 * 
	 * @return int
	 */
	public int getType() {
		return this.type;
	} // -- int getType()

	/**
	 * Method init.
	 * 
	 * @return Hashtable
	 */
	private static java.util.Hashtable init() {
		// This runs during static initialization, so FALSE, NULL and TRUE must stay declared above
		// _memberTable; otherwise Hashtable.put would receive null and throw NullPointerException.
		final java.util.Hashtable members = new java.util.Hashtable();
		members.put("false", ConfigurationDebugType.FALSE);
		// "null" is an ordinary key here: valueOf("null") returns NULL, while a Java null argument
		// is rejected below.
		members.put("null", ConfigurationDebugType.NULL);
		members.put("true", ConfigurationDebugType.TRUE);
		return members;
	} // -- java.util.Hashtable init()

	/**
	 * Method toString.
	 * 
	 * @return String
	 */
	public java.lang.String toString() {
		return this.stringValue;
	} // -- java.lang.String toString()

	/**
	 * Method valueOf.
	 * 
	 * @param string
	 *            the string
	 * @return ConfigurationDebugType
	 */
	public static ConfigurationDebugType valueOf(final java.lang.String string) {
		Object obj = null;
		if (string != null) {
			// Lookup is exact and case-sensitive: "false" matches, "False" does not.
			obj = ConfigurationDebugType._memberTable.get(string);
		}

		// A null argument and an unknown string both end here with IllegalArgumentException.
		if (obj == null) {
			final String err = "'" + string + "' is not a valid ConfigurationDebugType";
			throw new IllegalArgumentException(err);
		}

		return (ConfigurationDebugType) obj;
	} // -- ConfigurationDebugType valueOf(java.lang.String)

}
