package net.almevan.frp.config.model;

import java.util.ArrayList;

/**
 * Class JobDailySchedule.
 * 
 */
public class JobDailySchedule implements java.io.Serializable {

	/**
	 * Fields for one job's daily run schedule, read and written as XML through Castor.
	 */
	private String _connectionID;
	private String _jobID;

	/**
	 * Holds day numbers as Integer objects in insertion order; duplicates are accepted, and the
	 * add methods stop the list at seven entries.
	 */
	private ArrayList _dayNumList;


	private String _repStart = "0";
	private String _interval = "0";
	/**
	 * pauseEnabled and runFrequency have no default and stay null until set, while JobOutput calls
	 * methods on both.
	 */
	private String _pauseEnabled;
	private String _pauseStart = "0";
	private String _pauseEnd = "0";
	private String _pauseDuration = "0";

	private String _runFrequency;

	public JobDailySchedule() {
		_dayNumList = new java.util.ArrayList();

		// The setters repeat the field defaults, so a new schedule reports "0" for all five time
		// fields.
		this.setRepStart("0");
		this.setInterval("0");
		this.setPauseStart("0");
		this.setPauseEnd("0");
		this.setPauseDuration("0");
	}

	/**
	 * Method addDayNum.
	 * 
	 * @param vDayNum
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addDayNum(final int vDayNum) throws java.lang.IndexOutOfBoundsException {
		// An eighth entry is refused whatever its value; the day number itself is not
		// range-checked.
		if (_dayNumList.size() >= 7) {
			throw new java.lang.IndexOutOfBoundsException();
		}
		_dayNumList.add(new java.lang.Integer(vDayNum));
	} // -- void addDayNum(int)

	/**
	 * Method addDayNum.
	 * 
	 * @param vDayNum
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addDayNum(final int index, final int vDayNum) throws java.lang.IndexOutOfBoundsException {
		// The size cap is checked before the index; ArrayList.add then throws
		// IndexOutOfBoundsException for an index below zero or above the size.
		if (_dayNumList.size() >= 7) {
			throw new java.lang.IndexOutOfBoundsException();
		}
		_dayNumList.add(index, new java.lang.Integer(vDayNum));
	} // -- void addDayNum(int, int)

	/**
	 * Method clearDayNum.
	 */
	public void clearDayNum() {
		_dayNumList.clear();
	} // -- void clearDayNum()

	/**
	 * Method enumerateDayNum.
	 * 
	 * @return an Enumeration over all java.lang.Integer elements
	 */
	public java.util.Enumeration enumerateDayNum() {
		// The enumeration walks the live list; changing the list while it is in use makes the
		// iterator throw ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_dayNumList.iterator());
	} // -- java.util.Enumeration enumerateDayNum()

	/**
	 * Returns the value of field 'connectionID'.
	 * 
	 * @return the value of field 'connectionID'.
	 */
	public String getConnectionID() {
		return this._connectionID;
	} // -- java.lang.String getConnectionID()

	/**
	 * Method getDayNum.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 * @return the value of the java.lang.Integer at the given index
	 */
	public int getDayNum(final int index) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _dayNumList.size())) {
			// An index equal to the size passes the check above; ArrayList.get then throws
			// IndexOutOfBoundsException for it instead.
			throw new java.lang.IndexOutOfBoundsException();
		}

		return ((java.lang.Integer) _dayNumList.get(index)).intValue();
	} // -- int getDayNum(int)

	/**
	 * Method getDayNum.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return this collection as an Array
	 */
	public int[] getDayNum() {
		final int size = _dayNumList.size();
		// A new array is built on each call, so writing to it leaves the list unchanged; an empty
		// list gives a zero-length array.
		final int[] mArray = new int[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = ((java.lang.Integer) _dayNumList.get(index)).intValue();
		}
		return mArray;
	} // -- int[] getDayNum()

	/**
	 * Method getDayNumCount.
	 * 
	 * @return the size of this collection
	 */
	public int getDayNumCount() {
		return _dayNumList.size();
	} // -- int getDayNumCount()

	/**
	 * Returns the value of field 'interval'.
	 * 
	 * @return the value of field 'interval'.
	 */
	public String getInterval() {
		return this._interval;
	} // -- java.lang.String getInterval()

	public String getJobID() {
		return this._jobID;
	}

	/**
	 * Returns the value of field 'pauseDuration'.
	 * 
	 * @return the value of field 'pauseDuration'.
	 */
	public String getPauseDuration() {
		return this._pauseDuration;
	} // -- java.lang.String getPauseDuration()

	/**
	 * Returns the value of field 'pauseEnabled'.
	 * 
	 * @return the value of field 'pauseEnabled'.
	 */
	public String getPauseEnabled() {
		return this._pauseEnabled;
	} // -- java.lang.String getPauseEnabled()

	/**
	 * Returns the value of field 'pauseEnd'.
	 * 
	 * @return the value of field 'pauseEnd'.
	 */
	public String getPauseEnd() {
		return this._pauseEnd;
	} // -- java.lang.String getPauseEnd()

	/**
	 * Returns the value of field 'pauseStart'.
	 * 
	 * @return the value of field 'pauseStart'.
	 */
	public String getPauseStart() {
		return this._pauseStart;
	} // -- java.lang.String getPauseStart()

	/**
	 * Returns the value of field 'repStart'.
	 * 
	 * @return the value of field 'repStart'.
	 */
	public String getRepStart() {
		return this._repStart;
	} // -- java.lang.String getRepStart()

	public String getRunFrequency() {
		return this._runFrequency;
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		// Any ValidationException becomes false and its message is discarded.
		try {
			this.validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method marshal.
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException
	 *           if object is null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *           if this object is an invalid instance according to the schema
	 */
	public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	} // -- void marshal(java.io.Writer)

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 * @throws java.io.IOException
	 *           if an IOException occurs during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *           if this object is an invalid instance according to the schema
	 * @throws org.exolab.castor.xml.MarshalException
	 *           if object is null or if any SAXException is thrown during marshaling
	 */
	public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException,
			org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	} // -- void marshal(org.xml.sax.ContentHandler)

	/**
	 * Method removeDayNum.
	 * 
	 * @param vDayNum
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeDayNum(final int vDayNum) {
		// Boxing the value selects remove(Object), which drops the first entry equal to this day
		// number; remove(int) would drop by position instead.
		boolean removed = _dayNumList.remove(new java.lang.Integer(vDayNum));
		return removed;
	} // -- boolean removeDayNum(int)

	/**
	 * Sets the value of field 'connectionID'.
	 * 
	 * @param connectionID
	 *          the value of field 'connectionID'.
	 */
	public void setConnectionID(final String connectionID) {
		this._connectionID = connectionID;
	} // -- void setConnectionID(java.lang.String)

	/**
	 * Method setDayNum.
	 * 
	 * @param vDayNum
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void setDayNum(final int index, final int vDayNum) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _dayNumList.size())) {
			// As in getDayNum, an index equal to the size passes here and is then rejected by
			// ArrayList.set.
			throw new java.lang.IndexOutOfBoundsException();
		}
		// Positions seven and above are refused even when the list holds more than seven entries,
		// which the array setter allows.
		if (index >= 7) {
			throw new java.lang.IndexOutOfBoundsException();
		}
		_dayNumList.set(index, new java.lang.Integer(vDayNum));
	} // -- void setDayNum(int, int)

	/**
	 * Method setDayNum.
	 * 
	 * @param dayNumArray
	 */
	public void setDayNum(final int[] dayNumArray) {
		// -- copy array
		_dayNumList.clear();
		// The list is cleared before the array is read, so a null array leaves it empty and then
		// throws NullPointerException; no seven-entry limit applies here.
		for (int i = 0; i < dayNumArray.length; i++) {
			_dayNumList.add(new java.lang.Integer(dayNumArray[i]));
		}
	} // -- void setDayNum(int[])

	/**
	 * Sets the value of field 'interval'.
	 * 
	 * @param interval
	 *          the value of field 'interval'.
	 */
	public void setInterval(final String interval) {
		this._interval = interval;
	} // -- void setInterval(java.lang.String)

	public void setJobID(final String jobID) {
		this._jobID = jobID;
	}

	/**
	 * Sets the value of field 'pauseDuration'.
	 * 
	 * @param pauseDuration
	 *          the value of field 'pauseDuration'.
	 */
	public void setPauseDuration(final String pauseDuration) {
		this._pauseDuration = pauseDuration;
	} // -- void setPauseDuration(java.lang.String)

	/**
	 * Sets the value of field 'pauseEnabled'.
	 * 
	 * @param pauseEnabled
	 *          the value of field 'pauseEnabled'.
	 */
	public void setPauseEnabled(final String pauseEnabled) {
		this._pauseEnabled = pauseEnabled;
	} // -- void setPauseEnabled(java.lang.String)

	/**
	 * Sets the value of field 'pauseEnd'.
	 * 
	 * @param pauseEnd
	 *          the value of field 'pauseEnd'.
	 */
	public void setPauseEnd(final String pauseEnd) {
		this._pauseEnd = pauseEnd;
	} // -- void setPauseEnd(java.lang.String)

	/**
	 * Sets the value of field 'pauseStart'.
	 * 
	 * @param pauseStart
	 *          the value of field 'pauseStart'.
	 */
	public void setPauseStart(final String pauseStart) {
		this._pauseStart = pauseStart;
	} // -- void setPauseStart(java.lang.String)

	/**
	 * Sets the value of field 'repStart'.
	 * 
	 * @param repStart
	 *          the value of field 'repStart'.
	 */
	public void setRepStart(final String repStart) {
		this._repStart = repStart;
	} // -- void setRepStart(java.lang.String)

	public void setRunFrequency(final String runFrequency) {
		this._runFrequency = runFrequency;
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *           if object is null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *           if this object is an invalid instance according to the schema
	 * @return the unmarshaled net.almevan.frp.config.model.JobDailySchedule
	 */
	public static net.almevan.frp.config.model.JobDailySchedule unmarshal(final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor returns Object; the class argument tells it which type to build, and the cast
		// restores that type.
		return (net.almevan.frp.config.model.JobDailySchedule) org.exolab.castor.xml.Unmarshaller.unmarshal(
				net.almevan.frp.config.model.JobDailySchedule.class, reader);
	} // -- net.almevan.frp.config.model.JobDailySchedule unmarshal(java.io.Reader)

	/**
	 * Method validate.
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *           if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} // -- void validate()

	/**
	 * Resolves a class by name, rethrowing the checked ClassNotFoundException as the unchecked
	 * NoClassDefFoundError so callers need no throws clause.
	 */
	static Class class$(final String clsName) {
		try {
			return Class.forName(clsName);
		} catch (final java.lang.ClassNotFoundException c) {
			throw new java.lang.NoClassDefFoundError(c.getMessage());
		}
	}

}
