package net.almevan.frp.config.log.types;

/**
 * Class EventSetVersionType.
 */
public class EventSetVersionType implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The Constant VALUE_0_TYPE. */
	public static final int VALUE_0_TYPE = 0;

	/** The Constant VALUE_0. */
	public static final EventSetVersionType VALUE_0 = new EventSetVersionType(0, "1.2");

	/** The Constant VALUE_1_TYPE. */
	public static final int VALUE_1_TYPE = 1;

	/** The Constant VALUE_1. */
	public static final EventSetVersionType VALUE_1 = new EventSetVersionType(1, "1.1");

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
	 * Instantiates a new event set version type.
	 * 
	 * @param type
	 *            the type
	 * @param value
	 *            the value
	 */
	private EventSetVersionType(final int type, final java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	} // -- EventSetVersionType(int, java.lang.String)

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method enumerate.
	 * 
	 * @return Enumeration
	 */
	public static java.util.Enumeration enumerate() {
		// Both constants are returned, in no guaranteed order.
		return EventSetVersionType._memberTable.elements();
	} // -- java.util.Enumeration enumerate()

	/**
	 * Returns the type of this EventSetVersionType.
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
		// This runs during static initialization, so VALUE_0 and VALUE_1 must stay declared above
		// _memberTable; otherwise Hashtable.put would get null and throw.
		final java.util.Hashtable members = new java.util.Hashtable();
		// Type indices run opposite to version numbers: VALUE_0 is "1.2" and VALUE_1 is "1.1", so
		// a higher type is not a newer version.
		members.put("1.2", EventSetVersionType.VALUE_0);
		members.put("1.1", EventSetVersionType.VALUE_1);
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
	 * @return EventSetVersionType
	 */
	public static EventSetVersionType valueOf(final java.lang.String string) {
		Object obj = null;
		if (string != null) {
			// Matching is by exact string: "1.2" matches, "1.20" or "1.2.0" do not.
			obj = EventSetVersionType._memberTable.get(string);
		}

		// A null argument or any other string ends here with IllegalArgumentException.
		if (obj == null) {
			final String err = "'" + string + "' is not a valid EventSetVersionType";
			throw new IllegalArgumentException(err);
		}

		return (EventSetVersionType) obj;
	} // -- EventSetVersionType valueOf(java.lang.String)

}
