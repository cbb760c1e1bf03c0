package net.almevan.frp.config.log.types;

/**
 * Class CategoryAdditivityType.
 */
public class CategoryAdditivityType implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The Constant FALSE_TYPE. */
	public static final int FALSE_TYPE = 0;

	/** The Constant FALSE. */
	public static final CategoryAdditivityType FALSE = new CategoryAdditivityType(0, "false");

	/** The Constant TRUE_TYPE. */
	public static final int TRUE_TYPE = 1;

	/** The Constant TRUE. */
	public static final CategoryAdditivityType TRUE = new CategoryAdditivityType(1, "true");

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
	 * Instantiates a new category additivity type.
	 * 
	 * @param type
	 *            the type
	 * @param value
	 *            the value
	 */
	private CategoryAdditivityType(final int type, final java.lang.String value) {
		super();
		this.type = type;
		this.stringValue = value;
	} // -- CategoryAdditivityType(int, java.lang.String)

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
		// before TRUE.
		return CategoryAdditivityType._memberTable.elements();
	} // -- java.util.Enumeration enumerate()

	/**
	 * Returns the type of this CategoryAdditivityType.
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
		members.put("false", CategoryAdditivityType.FALSE);
		members.put("true", CategoryAdditivityType.TRUE);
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
	 * @return CategoryAdditivityType
	 */
	public static CategoryAdditivityType valueOf(final java.lang.String string) {
		Object obj = null;
		if (string != null) {
			// Lookup is exact and case-sensitive: "true" matches, but "TRUE" or " true" does not.
			obj = CategoryAdditivityType._memberTable.get(string);
		}

		// A null argument and an unknown string both end here with IllegalArgumentException; a
		// null argument appears as 'null' in the message.
		if (obj == null) {
			final String err = "'" + string + "' is not a valid CategoryAdditivityType";
			throw new IllegalArgumentException(err);
		}

		return (CategoryAdditivityType) obj;
	} // -- CategoryAdditivityType valueOf(java.lang.String)

}
