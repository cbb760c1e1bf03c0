package net.almevan.frp.config.model;

import net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType;

/**
 * Class JobFilters.
 * 
 */
public class JobFilters implements java.io.Serializable {

	/**
	 * Filters and parameters for one job, read and written as XML through Castor.
	 */
	private String _jobId;

	/**
	 * The default is the "true" value of the type, assigned both here and in the constructor, so
	 * every new instance starts with it.
	 */
	private JobFiltersInheritRootFiltersType _inheritRootFilters = JobFiltersInheritRootFiltersType.valueOf("true");


	/**
	 * Both lists accept null and duplicate entries; nothing in this class checks them.
	 */
	private java.util.ArrayList _paramList;

	private java.util.ArrayList _jobFilterList;

	public JobFilters() {
		this.setInheritRootFilters(JobFiltersInheritRootFiltersType.valueOf("true"));

		_paramList = new java.util.ArrayList();

		_jobFilterList = new java.util.ArrayList();
	}

	/**
	 * Method addJobFilter.
	 * 
	 * @param vJobFilter
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addJobFilter(final net.almevan.frp.config.model.JobFilter vJobFilter) throws java.lang.IndexOutOfBoundsException {
		// Filters have no size limit, and this form never throws the declared
		// IndexOutOfBoundsException.
		_jobFilterList.add(vJobFilter);
	} // -- void addJobFilter(JobFilter)

	/**
	 * Method addJobFilter.
	 * 
	 * @param vJobFilter
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addJobFilter(final int index, final net.almevan.frp.config.model.JobFilter vJobFilter) throws java.lang.IndexOutOfBoundsException {
		// Any index from zero to the size is accepted, with the size meaning append; later filters
		// shift one place right. Outside that range ArrayList.add throws
		// IndexOutOfBoundsException.
		_jobFilterList.add(index, vJobFilter);
	} // -- void addJobFilter(int, JobFilter)

	/**
	 * Method addParam.
	 * 
	 * @param vParam
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addParam(final net.almevan.frp.config.model.Param vParam) throws java.lang.IndexOutOfBoundsException {
		// Parameters have no size limit, and this form never throws the declared
		// IndexOutOfBoundsException.
		_paramList.add(vParam);
	} // -- void addParam(Param)

	/**
	 * Method addParam.
	 * 
	 * @param vParam
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void addParam(final int index, final net.almevan.frp.config.model.Param vParam) throws java.lang.IndexOutOfBoundsException {
		// Same index range as addJobFilter: zero to the size inclusive, otherwise
		// IndexOutOfBoundsException from ArrayList.add.
		_paramList.add(index, vParam);
	} // -- void addParam(int, Param)

	/**
	 * Method clearJobFilter.
	 */
	public void clearJobFilter() {
		_jobFilterList.clear();
	} // -- void clearJobFilter()

	/**
	 * Method clearParam.
	 */
	public void clearParam() {
		_paramList.clear();
	} // -- void clearParam()

	/**
	 * Method enumerateJobFilter.
	 * 
	 * @return an Enumeration over all
	 *         net.almevan.frp.config.model.JobFilter elements
	 */
	public java.util.Enumeration enumerateJobFilter() {
		// Enumerates the live list; adding or removing filters while it is in use makes the
		// iterator throw ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_jobFilterList.iterator());
	} // -- java.util.Enumeration enumerateJobFilter()

	/**
	 * Method enumerateParam.
	 * 
	 * @return an Enumeration over all net.almevan.frp.config.model.Param
	 *         elements
	 */
	public java.util.Enumeration enumerateParam() {
		// Enumerates the live list, with the same ConcurrentModificationException rule as
		// enumerateJobFilter.
		return new org.exolab.castor.util.IteratorEnumeration(_paramList.iterator());
	} // -- java.util.Enumeration enumerateParam()

	/**
	 * Returns the value of field 'inheritRootFilters'.
	 * 
	 * @return the value of field 'inheritRootFilters'.
	 */
	public net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType getInheritRootFilters() {
		return this._inheritRootFilters;
	} // -- net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType
	// getInheritRootFilters()

	/**
	 * Method getJobFilter.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 * @return the value of the net.almevan.frp.config.model.JobFilter at
	 *         the given index
	 */
	public net.almevan.frp.config.model.JobFilter getJobFilter(final int index) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _jobFilterList.size())) {
			// An index equal to the size passes the check above; ArrayList.get then throws
			// IndexOutOfBoundsException for it.
			throw new java.lang.IndexOutOfBoundsException();
		}

		return (net.almevan.frp.config.model.JobFilter) _jobFilterList.get(index);
	} // -- net.almevan.frp.config.model.JobFilter getJobFilter(int)

	/**
	 * Method getJobFilter.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return this collection as an Array
	 */
	public net.almevan.frp.config.model.JobFilter[] getJobFilter() {
		final int size = _jobFilterList.size();
		// The array is new on each call but holds the same filter objects, so changes to a filter
		// show through the list.
		final net.almevan.frp.config.model.JobFilter[] mArray = new net.almevan.frp.config.model.JobFilter[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (net.almevan.frp.config.model.JobFilter) _jobFilterList.get(index);
		}
		return mArray;
	} // -- net.almevan.frp.config.model.JobFilter[] getJobFilter()

	/**
	 * Method getJobFilterCount.
	 * 
	 * @return the size of this collection
	 */
	public int getJobFilterCount() {
		return _jobFilterList.size();
	} // -- int getJobFilterCount()

	/**
	 * Returns the value of field 'jobId'.
	 * 
	 * @return the value of field 'jobId'.
	 */
	public String getJobId() {
		return this._jobId;
	} // -- java.lang.String getJobId()

	/**
	 * Method getParam.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 * @return the value of the net.almevan.frp.config.model.Param at the
	 *         given index
	 */
	public net.almevan.frp.config.model.Param getParam(final int index) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _paramList.size())) {
			// An index equal to the size passes the check above and is then rejected by
			// ArrayList.get.
			throw new java.lang.IndexOutOfBoundsException();
		}

		return (net.almevan.frp.config.model.Param) _paramList.get(index);
	} // -- net.almevan.frp.config.model.Param getParam(int)

	/**
	 * Method getParam.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return this collection as an Array
	 */
	public net.almevan.frp.config.model.Param[] getParam() {
		final int size = _paramList.size();
		final net.almevan.frp.config.model.Param[] mArray = new net.almevan.frp.config.model.Param[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (net.almevan.frp.config.model.Param) _paramList.get(index);
		}
		return mArray;
	} // -- net.almevan.frp.config.model.Param[] getParam()

	/**
	 * Method getParamCount.
	 * 
	 * @return the size of this collection
	 */
	public int getParamCount() {
		return _paramList.size();
	} // -- int getParamCount()

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			// Any ValidationException becomes false and its message is discarded.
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
	 * Method removeJobFilter.
	 * 
	 * @param vJobFilter
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeJobFilter(final net.almevan.frp.config.model.JobFilter vJobFilter) {
		// Removes only the first element equal to the argument by equals(), which is identity
		// unless JobFilter overrides it.
		boolean removed = _jobFilterList.remove(vJobFilter);
		return removed;
	} // -- boolean removeJobFilter(JobFilter)

	/**
	 * Method removeParam.
	 * 
	 * @param vParam
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeParam(final net.almevan.frp.config.model.Param vParam) {
		// Removes only the first matching Param; later duplicates stay.
		boolean removed = _paramList.remove(vParam);
		return removed;
	} // -- boolean removeParam(Param)

	/**
	 * Sets the value of field 'inheritRootFilters'.
	 * 
	 * @param inheritRootFilters
	 *          the value of field 'inheritRootFilters'.
	 */
	public void setInheritRootFilters(final net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType inheritRootFilters) {
		// null is stored as given and the "true" default is not restored.
		this._inheritRootFilters = inheritRootFilters;
	} // -- void setInheritRootFilters(net.almevan.frp.config.model.types.JobFiltersInheritRootFiltersType)

	/**
	 * Method setJobFilter.
	 * 
	 * @param vJobFilter
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void setJobFilter(final int index, final net.almevan.frp.config.model.JobFilter vJobFilter) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _jobFilterList.size())) {
			// An index equal to the size passes here and is then rejected by ArrayList.set, so
			// this method cannot append.
			throw new java.lang.IndexOutOfBoundsException();
		}
		_jobFilterList.set(index, vJobFilter);
	} // -- void setJobFilter(int, JobFilter)

	/**
	 * Method setJobFilter.
	 * 
	 * @param jobFilterArray
	 */
	public void setJobFilter(final net.almevan.frp.config.model.JobFilter[] jobFilterArray) {
		// -- copy array
		_jobFilterList.clear();
		// The list is cleared first, so a null array throws NullPointerException with the list
		// already empty; null elements are copied as they are.
		for (int i = 0; i < jobFilterArray.length; i++) {
			_jobFilterList.add(jobFilterArray[i]);
		}
	} // -- void setJobFilter(JobFilter)

	/**
	 * Sets the value of field 'jobId'.
	 * 
	 * @param jobId
	 *          the value of field 'jobId'.
	 */
	public void setJobId(final String jobId) {
		this._jobId = jobId;
	} // -- void setJobId(java.lang.String)

	/**
	 * Method setParam.
	 * 
	 * @param vParam
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *           if the index given is outside the bounds of the collection
	 */
	public void setParam(final int index, final net.almevan.frp.config.model.Param vParam) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if ((index < 0) || (index > _paramList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		}
		_paramList.set(index, vParam);
	} // -- void setParam(int, Param)

	/**
	 * Method setParam.
	 * 
	 * @param paramArray
	 */
	public void setParam(final net.almevan.frp.config.model.Param[] paramArray) {
		// -- copy array
		_paramList.clear();
		// The list is cleared first, so a null array leaves no parameters before
		// NullPointerException is thrown.
		for (int i = 0; i < paramArray.length; i++) {
			_paramList.add(paramArray[i]);
		}
	} // -- void setParam(Param)

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *           if object is null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *           if this object is an invalid instance according to the schema
	 * @return the unmarshaled
	 *         net.almevan.frp.config.model.JobFilters
	 */
	public static net.almevan.frp.config.model.JobFilters unmarshal(final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor returns Object; the class argument names the type to build and the cast restores
		// it.
		return (net.almevan.frp.config.model.JobFilters) org.exolab.castor.xml.Unmarshaller.unmarshal(
				net.almevan.frp.config.model.JobFilters.class, reader);
	} // -- net.almevan.frp.config.model.JobFilters unmarshal(java.io.Reader)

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

	static Class class$(final String clsName) {
		try {
			// Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError.
			return Class.forName(clsName);
		} catch (final java.lang.ClassNotFoundException c) {
			throw new java.lang.NoClassDefFoundError(c.getMessage());
		}
	}

}
