/*
 * Holds one appender's settings as a mutable bean that Castor maps to and from XML. These are a
 * name, a class name, a layout, an error handler, and three ordered lists of params, filters and
 * appender references. Each list gets the same accessors: append or insert, replace by index,
 * remove by equality, clear, count, copy to a typed array and enumerate. Within this class the raw
 * lists are filled only through the typed adders and setters, which is what lets the casts in the
 * getters succeed. marshal and unmarshal convert through Castor, and validate or isValid run
 * Castor's Validator over the bean.
 */
package net.almevan.frp.config.log;

import java.util.ArrayList;

/**
 * Configuration of a log appender.
 */
public class Appender implements java.io.Serializable {

    /**
	 * Field _name
	 */
    private java.lang.String _name;

    /**
	 * Field _paramList
	 */
    private java.util.ArrayList _paramList;

    /**
	 * Field _layout
	 */
    private Layout _layout;

    /**
	 * Field _filterList
	 */
    private java.util.ArrayList _filterList;

    /**
	 * Field _appenderRefList
	 */
    private java.util.ArrayList _appenderRefList;

    /**
	 * Field _clazz
	 */
    private java.lang.String _clazz;

    /**
	 * Field _errorHandler
	 */
    private ErrorHandler _errorHandler;

    /**
     * All three lists start empty rather than null, so counts, array copies and enumerations work
     * on a new instance. Name, class, layout and error handler stay null until set.
     */
    public Appender() {
        _paramList = new ArrayList();
        _filterList = new ArrayList();
        _appenderRefList = new ArrayList();
    }

    /**
     * Appends at the end; ArrayList accepts null and duplicate entries, and nothing here rejects
     * them.
     */
    public void addAppenderRef(final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        _appenderRefList.add(vAppenderRef);
    }

    /**
     * Inserts at index and shifts later entries right. The list itself throws unless 0 <= index <=
     * count, so with two refs index 2 appends and index 3 throws.
     */
    public void addAppenderRef(final int index, final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        _appenderRefList.add(index, vAppenderRef);
    }

    public void addFilter(final Filter vFilter) throws java.lang.IndexOutOfBoundsException {
        _filterList.add(vFilter);
    }

    public void addFilter(final int index, final Filter vFilter) throws java.lang.IndexOutOfBoundsException {
        _filterList.add(index, vFilter);
    }

    public void addParam(final Param vParam) throws java.lang.IndexOutOfBoundsException {
        _paramList.add(vParam);
    }

    public void addParam(final int index, final Param vParam) throws java.lang.IndexOutOfBoundsException {
        _paramList.add(index, vParam);
    }

    public void clearAppenderRef() {
        _appenderRefList.clear();
    }

    public void clearFilter() {
        _filterList.clear();
    }

    public void clearParam() {
        _paramList.clear();
    }

    /**
     * The enumeration walks the live list through its iterator, so adding or removing entries
     * before it finishes makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateAppenderRef() {
        return new org.exolab.castor.util.IteratorEnumeration(_appenderRefList.iterator());
    }

    public java.util.Enumeration enumerateFilter() {
        return new org.exolab.castor.util.IteratorEnumeration(_filterList.iterator());
    }

    public java.util.Enumeration enumerateParam() {
        return new org.exolab.castor.util.IteratorEnumeration(_paramList.iterator());
    }

    public AppenderRef getAppenderRef(final int index) throws java.lang.IndexOutOfBoundsException {
        // An index equal to the count gets past this check, and the list's own get then throws
        // IndexOutOfBoundsException. Any index outside 0 to count minus 1 therefore ends in the
        // same exception type.
        if (index < 0 || index > _appenderRefList.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (AppenderRef) _appenderRefList.get(index);
    }

    /**
     * Copies references into a new array sized to the current count, so resizing the array never
     * touches the list, though the AppenderRef objects are shared. With no refs it returns an
     * empty array, not null.
     */
    public AppenderRef[] getAppenderRef() {
        final int size = _appenderRefList.size();
        final AppenderRef[] mArray = new AppenderRef[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (AppenderRef) _appenderRefList.get(index);
        }
        return mArray;
    }

    public int getAppenderRefCount() {
        return _appenderRefList.size();
    }

    public java.lang.String getClazz() {
        return _clazz;
    }

    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    public Filter getFilter(final int index) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _filterList.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (Filter) _filterList.get(index);
    }

    public Filter[] getFilter() {
        final int size = _filterList.size();
        final Filter[] mArray = new Filter[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Filter) _filterList.get(index);
        }
        return mArray;
    }

    public int getFilterCount() {
        return _filterList.size();
    }

    public Layout getLayout() {
        return _layout;
    }

    public java.lang.String getName() {
        return _name;
    }

    public Param getParam(final int index) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _paramList.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (Param) _paramList.get(index);
    }

    public Param[] getParam() {
        final int size = _paramList.size();
        final Param[] mArray = new Param[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Param) _paramList.get(index);
        }
        return mArray;
    }

    public int getParamCount() {
        return _paramList.size();
    }

    /**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
    public boolean isValid() {
        // Turns a ValidationException into false so callers can test without a try block; the
        // reason for the failure is dropped.
        try {
            validate();
        } catch (final org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Castor's Marshaller writes this bean as XML to the writer; ValidationException is declared
     * because marshalling can check the bean first.
     */
    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * ArrayList.remove(Object) takes out only the first entry equal to the argument and returns
     * false, leaving the list unchanged, when none matches.
     */
    public boolean removeAppenderRef(final AppenderRef vAppenderRef) {
        final boolean removed = _appenderRefList.remove(vAppenderRef);
        return removed;
    }

    public boolean removeFilter(final Filter vFilter) {
        final boolean removed = _filterList.remove(vFilter);
        return removed;
    }

    public boolean removeParam(final Param vParam) {
        final boolean removed = _paramList.remove(vParam);
        return removed;
    }

    /**
     * Replaces in place without changing the count; as in the indexed getter, an index equal to
     * the count gets past this check and set then throws.
     */
    public void setAppenderRef(final int index, final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _appenderRefList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _appenderRefList.set(index, vAppenderRef);
    }

    /**
     * Replaces the whole list with the array's entries in order. The list is cleared before the
     * array is read, so a null array leaves the list empty and then throws NullPointerException.
     */
    public void setAppenderRef(final AppenderRef[] appenderRefArray) {
        // -- copy array
        _appenderRefList.clear();
        for (int i = 0; i < appenderRefArray.length; i++) {
            _appenderRefList.add(appenderRefArray[i]);
        }
    }

    public void setClazz(final java.lang.String clazz) {
        _clazz = clazz;
    }

    public void setErrorHandler(final ErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    public void setFilter(final int index, final Filter vFilter) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _filterList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _filterList.set(index, vFilter);
    }

    public void setFilter(final Filter[] filterArray) {
        // -- copy array
        _filterList.clear();
        for (int i = 0; i < filterArray.length; i++) {
            _filterList.add(filterArray[i]);
        }
    }

    public void setLayout(final Layout layout) {
        _layout = layout;
    }

    public void setName(final java.lang.String name) {
        _name = name;
    }

    public void setParam(final int index, final Param vParam) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _paramList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _paramList.set(index, vParam);
    }

    public void setParam(final Param[] paramArray) {
        // -- copy array
        _paramList.clear();
        for (int i = 0; i < paramArray.length; i++) {
            _paramList.add(paramArray[i]);
        }
    }

    /**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return the unmarshaled Object.
	 */
    public static Appender unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The Class object is looked up by name once and cached in appenderClass; two threads
        // racing here only repeat the same lookup before Castor's Unmarshaller builds a new
        // Appender from the reader.
        return (Appender) org.exolab.castor.xml.Unmarshaller.unmarshal(appenderClass == null ? (appenderClass = loadClass("net.almevan.frp.config.log.Appender")) : appenderClass, reader);
    }

    /**
     * A fresh Validator checks this object on each call; isValid depends on it throwing
     * ValidationException on failure.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
	 * Field appenderClass
	 */
    static Class appenderClass;

    /**
	 * Method loadClass.
	 * 
	 * @param className
	 * @return Class
	 */
    static Class loadClass(final String className) {
        // A missing class is rethrown as NoClassDefFoundError, an unchecked Error, so unmarshal
        // need not declare ClassNotFoundException.
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
