package net.almevan.frp.config.log.types;

/**
 * Class EventSetIncludesLocationInfoType.
 */
public class EventSetIncludesLocationInfoType implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The Constant FALSE_TYPE. */
	public static final int FALSE_TYPE = 0;

	/** The Constant FALSE. */
	public static final EventSetIncludesLocationInfoType FALSE = new EventSetIncludesLocationInfoType(0, "false");

	/** The Constant TRUE_TYPE. */
	public static final int TRUE_TYPE = 1;

	/** The Constant TRUE. */
	public static final EventSetIncludesLocationInfoType TRUE = new EventSetIncludesLocationInfoType(1, "true");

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
	 * Instantiates a new event set includes location info type.
	 * 
	 * @param type
	 *            the type
	 * @param value
	 *            the value
	 */
	private EventSetIncludesLocationInfoType(final int type, final java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	} // -- EventSetIncludesLocationInfoType(int, java.lang.String)

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method enumerate.
	 * 
	 * @return Enumeration
	 */
	public static java.util.Enumeration enumerate() {
		// Hashtable enumeration order is not guaranteed, so callers must not rely on FALSE coming
		// first.
		return EventSetIncludesLocationInfoType._memberTable.elements();
	} // -- java.util.Enumeration enumerate()

	/**
	 * Returns the type of this EventSetIncludesLocationInfoType.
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
		// This runs during static initialization, so FALSE and TRUE must stay declared above
		// _memberTable; otherwise Hashtable.put would receive null and throw NullPointerException.
		final java.util.Hashtable members = new java.util.Hashtable();
		members.put("false", EventSetIncludesLocationInfoType.FALSE);
		members.put("true", EventSetIncludesLocationInfoType.TRUE);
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
	 * @return EventSetIncludesLocationInfoType
	 */
	public static EventSetIncludesLocationInfoType valueOf(final java.lang.String string) {
		Object obj = null;
		if (string != null) {
			// Lookup is exact and case-sensitive: "true" matches, "True" does not.
			obj = EventSetIncludesLocationInfoType._memberTable.get(string);
		}

		// A null argument and an unknown string both end here with IllegalArgumentException; a
		// null argument appears as 'null' in the message.
		if (obj == null) {
			final String err = "'" + string + "' is not a valid EventSetIncludesLocationInfoType";
			throw new IllegalArgumentException(err);
		}

		return (EventSetIncludesLocationInfoType) obj;
	} // -- EventSetIncludesLocationInfoType valueOf(java.lang.String)

}
