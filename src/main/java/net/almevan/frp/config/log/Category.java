package net.almevan.frp.config.log;

import java.util.ArrayList;

import net.almevan.frp.config.log.types.CategoryAdditivityType;

/**
 * This element is used to configure loggers.
 */
public class Category implements java.io.Serializable {

    /**
	 * Field _name
	 */
    private java.lang.String _name;

    /**
	 * Field _clazz
	 */
    private java.lang.String _clazz;

    /**
	 * Field _paramList
	 */
    private java.util.ArrayList _paramList;

    /**
	 * Field _additivity default: true
	 */
    private CategoryAdditivityType _additivity = CategoryAdditivityType.valueOf("true");

    /**
	 * Field _appenderRefList
	 */
    private java.util.ArrayList _appenderRefList;

    /**
	 * Field _categoryChoice
	 */
    private CategoryChoice _categoryChoice;

    /**
     * Additivity starts as the "true" value and both lists start empty, never null, so counts and
     * array getters work before anything is added.
     */
    public Category() {
        super();
        setAdditivity(CategoryAdditivityType.valueOf("true"));
        _paramList = new ArrayList();
        _appenderRefList = new ArrayList();
    }

    /**
     * Appends at the end; null and duplicate refs are stored as given.
     */
    public void addAppenderRef(final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        _appenderRefList.add(vAppenderRef);
    }

    /**
     * Accepts any index from 0 to the current count; ArrayList throws IndexOutOfBoundsException
     * for others.
     */
    public void addAppenderRef(final int index, final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        _appenderRefList.add(index, vAppenderRef);
    }

    /**
	 * Method addParam
	 * 
	 * @param vParam
	 */
    public void addParam(final Param vParam) throws java.lang.IndexOutOfBoundsException {
        _paramList.add(vParam);
    }

    /**
	 * Method addParam
	 * 
	 * @param index
	 * @param vParam
	 */
    public void addParam(final int index, final Param vParam) throws java.lang.IndexOutOfBoundsException {
        _paramList.add(index, vParam);
    }

    public void clearAppenderRef() {
        _appenderRefList.clear();
    }

    /**
	 * Method clearParam
	 */
    public void clearParam() {
        _paramList.clear();
    }

    /**
     * Backed by the live list; changing the appender refs mid-enumeration makes the next step
     * throw ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateAppenderRef() {
        return new org.exolab.castor.util.IteratorEnumeration(_appenderRefList.iterator());
    }

    /**
	 * Method enumerateParam
	 */
    public java.util.Enumeration enumerateParam() {
        return new org.exolab.castor.util.IteratorEnumeration(_paramList.iterator());
    }

    /**
	 * Returns the value of field 'additivity'.
	 * 
	 * @return the value of field 'Additivity'.
	 */
    public CategoryAdditivityType getAdditivity() {
        return _additivity;
    }

    public AppenderRef getAppenderRef(final int index) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _appenderRefList.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (AppenderRef) _appenderRefList.get(index);
    }

    /**
     * A fresh array on each call, empty when there are no refs. Its slots are independent of the
     * list, but the refs are shared objects.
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

    /**
	 * Returns the value of field 'categoryChoice'.
	 * 
	 * @return the value of field 'CategoryChoice'.
	 */
    public CategoryChoice getCategoryChoice() {
        return _categoryChoice;
    }

    /**
	 * Returns the value of field 'clazz'.
	 * 
	 * @return the value of field 'Clazz'.
	 */
    public java.lang.String getClazz() {
        return _clazz;
    }

    /**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'Name'.
	 */
    public java.lang.String getName() {
        return _name;
    }

    /**
	 * Method getParam
	 * 
	 * @param index
	 */
    public Param getParam(final int index) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _paramList.size()) {
            throw new IndexOutOfBoundsException();
        }
        return (Param) _paramList.get(index);
    }

    /**
	 * Method getParam
	 */
    public Param[] getParam() {
        final int size = _paramList.size();
        final Param[] mArray = new Param[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Param) _paramList.get(index);
        }
        return mArray;
    }

    /**
	 * Method getParamCount
	 */
    public int getParamCount() {
        return _paramList.size();
    }

    /**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
    public boolean isValid() {
        // Turns only ValidationException into false; other exceptions pass through.
        try {
            validate();
        } catch (final org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Compares with equals and drops only the first equal entry; returns false if none is found.
     */
    public boolean removeAppenderRef(final AppenderRef vAppenderRef) {
        final boolean removed = _appenderRefList.remove(vAppenderRef);
        return removed;
    }

    /**
	 * Method removeParam
	 * 
	 * @param vParam
	 */
    public boolean removeParam(final Param vParam) {
        final boolean removed = _paramList.remove(vParam);
        return removed;
    }

    /**
	 * Sets the value of field 'additivity'.
	 * 
	 * @param additivity the value of field 'additivity'.
	 */
    public void setAdditivity(final CategoryAdditivityType additivity) {
        // Any value, null included, is stored as given; nothing here restores the "true" default.
        _additivity = additivity;
    }

    public void setAppenderRef(final int index, final AppenderRef vAppenderRef) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _appenderRefList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _appenderRefList.set(index, vAppenderRef);
    }

    /**
     * Clearing happens before the array length is read, so passing null empties the list and then
     * throws NullPointerException. The array's elements are copied into the list, not the array
     * itself.
     */
    public void setAppenderRef(final AppenderRef[] appenderRefArray) {
        // -- copy array
        _appenderRefList.clear();
        for (int i = 0; i < appenderRefArray.length; i++) {
            _appenderRefList.add(appenderRefArray[i]);
        }
    }

    /**
	 * Sets the value of field 'categoryChoice'.
	 * 
	 * @param categoryChoice the value of field 'categoryChoice'.
	 */
    public void setCategoryChoice(final CategoryChoice categoryChoice) {
        // Priority and level live in one CategoryChoice, so replacing it replaces both.
        _categoryChoice = categoryChoice;
    }

    /**
	 * Sets the value of field 'clazz'.
	 * 
	 * @param clazz the value of field 'clazz'.
	 */
    public void setClazz(final java.lang.String clazz) {
        _clazz = clazz;
    }

    /**
	 * Sets the value of field 'name'.
	 * 
	 * @param name the value of field 'name'.
	 */
    public void setName(final java.lang.String name) {
        _name = name;
    }

    /**
	 * Method setParam
	 * 
	 * @param index
	 * @param vParam
	 */
    public void setParam(final int index, final Param vParam) throws java.lang.IndexOutOfBoundsException {
        if (index < 0 || index > _paramList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _paramList.set(index, vParam);
    }

    /**
	 * Method setParam
	 * 
	 * @param paramArray
	 */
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
    public static Category unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The Category class is resolved once and kept in categoryClass; concurrent first calls
        // store the same Class.
        return (Category) org.exolab.castor.xml.Unmarshaller.unmarshal(categoryClass == null ? (categoryClass = loadClass("net.almevan.frp.config.log.Category")) : categoryClass, reader);
    }

    /**
	 * Method validate
	 */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
	 * Field categoryClass
	 */
    static Class categoryClass;

    /**
	 * Method loadClass.
	 * 
	 * @param className
	 * @return Class
	 */
    static Class loadClass(final String className) {
        try {
            // ClassNotFoundException is turned into NoClassDefFoundError, so callers need not
            // declare it.
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
