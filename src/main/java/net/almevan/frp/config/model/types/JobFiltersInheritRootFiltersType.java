package net.almevan.frp.config.model.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A type-safe enumeration. The constructor is private, so FALSE and TRUE are the only instances
 * and can be compared with ==.
 */
public class JobFiltersInheritRootFiltersType implements Serializable
{
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/
	
	public static final int FALSE_TYPE = 0;
	public static final JobFiltersInheritRootFiltersType FALSE = new JobFiltersInheritRootFiltersType(FALSE_TYPE, "false");
	public static final int TRUE_TYPE = 1;
	public static final JobFiltersInheritRootFiltersType TRUE = new JobFiltersInheritRootFiltersType(TRUE_TYPE, "true");
	/**
	 * This must stay below FALSE and TRUE because static initializers run in textual order. Placed
	 * earlier, init() would pass null values, which Hashtable rejects.
	 */
	private static java.util.Hashtable _memberTable = init();
	
	private int type = -1;
	private java.lang.String stringValue = null;
	
	// ----------------/
	// - Constructors -/
	// ----------------/
	
	private JobFiltersInheritRootFiltersType(int type, java.lang.String value)
    {
        super();
		this.type = type;
		this.stringValue = value;
    }
	
	// -----------/
	// - Methods -/
	// -----------/
	
	/**	
	 * Method enumerate.
	 * @return an Enumeration over all possible elements of this
	 * enumerated type
     */
	public static Enumeration enumerate()
    {
        // Hashtable order is unspecified, so callers must not rely on FALSE coming first.
        return _memberTable.elements();
    }
	
	/**	
	 * Method getType.Returns the type of this JobFiltersInheritRootFiltersType
	 * @return the type of this JobFiltersInheritRootFiltersType
     */
	public int getType()
    {
        return this.type;
    }
	
	/**	
	 * Method init.
	 */
	private static java.util.Hashtable init()
    {
        Hashtable members = new Hashtable();
		members.put("false", FALSE);
		members.put("true", TRUE);
		return members;
    }
	
	/**	
	 * Method toString.Returns the String representation of this
	 * JobFiltersInheritRootFiltersType
	 * @return the String representation of this
	 * JobFiltersInheritRootFiltersType
     */
	public java.lang.String toString()
    {
        return this.stringValue;
    }
	
	/**	
	 * Method valueOf.
	 * @param string
	 */
	public static net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType valueOf(java.lang.String string)
    {
        // The lookup is case-sensitive on "false" and "true". Null or any other text throws
        // IllegalArgumentException.
        java.lang.Object obj = null;
		if (string != null) {
                obj = _memberTable.get(string);
        }
        if (obj == null) {
                String err = "'" + string + "' is not a valid JobFiltersInheritRootFiltersType";
                throw new IllegalArgumentException(err);
            }
        return (JobFiltersInheritRootFiltersType) obj;
    }
	
}
