/*
 * Holds one error handler entry of the log configuration as a Castor-bound bean: a class name, an
 * ordered list of params, an ordered list of logger references, and single root and appender
 * references. The constructor creates the lists, which are kept for the object's life; add, set,
 * remove and clear change them in place, and the array setters clear and refill them. marshal,
 * unmarshal, validate and isValid pass the object to Castor's Marshaller, Unmarshaller and
 * Validator.
 */
package net.almevan.frp.config.log;

public class ErrorHandler implements java.io.Serializable {

    /**
     * Class name as text, null until set; nothing here checks that it names a loadable class.
     */
    private java.lang.String _clazz;

    private java.util.ArrayList _paramList;

    private RootRef _rootRef;

    private java.util.ArrayList _loggerRefList;

    private AppenderRef _appenderRef;

    /**
     * Only the two lists are created; clazz, rootRef and appenderRef start null.
     */
    public ErrorHandler() {
        super();
        this._paramList = new java.util.ArrayList();
        this._loggerRefList = new java.util.ArrayList();
    }

    public void addLoggerRef(LoggerRef vLoggerRef) throws java.lang.IndexOutOfBoundsException {
        this._loggerRefList.add(vLoggerRef);
    }

	/**
	 * Inserts at index, any value from 0 to the current size; e.g. index 0 on [a, b] gives [new,
	 * a, b].
	 */
	public void addLoggerRef(int index, LoggerRef vLoggerRef) throws java.lang.IndexOutOfBoundsException {
        this._loggerRefList.add(index, vLoggerRef);
    }

    public void addParam(Param vParam) throws java.lang.IndexOutOfBoundsException {
        this._paramList.add(vParam);
    }

    public void addParam(int index, Param vParam) throws java.lang.IndexOutOfBoundsException {
        this._paramList.add(index, vParam);
    }

    public void clearLoggerRef() {
        this._loggerRefList.clear();
    }

    public void clearParam() {
        this._paramList.clear();
    }

    /**
     * Walks the live list, so changing logger references during the enumeration makes the next
     * step throw ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateLoggerRef() {
        return new org.exolab.castor.util.IteratorEnumeration(this._loggerRefList.iterator());
    }

    public java.util.Enumeration enumerateParam() {
        return new org.exolab.castor.util.IteratorEnumeration(this._paramList.iterator());
    }

    public AppenderRef getAppenderRef() {
        return this._appenderRef;
    }

    public java.lang.String getClazz() {
        return this._clazz;
    }

    public LoggerRef getLoggerRef(int index) throws java.lang.IndexOutOfBoundsException {
        // Any index outside 0 to size minus one ends in IndexOutOfBoundsException.
        if (index >= 0 && index <= _loggerRefList.size()) {
            return (LoggerRef) _loggerRefList.get(index);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Returns a fresh array of the same references; changing the array leaves the list untouched.
     */
    public LoggerRef[] getLoggerRef() {
        int size = this._loggerRefList.size();
        LoggerRef[] mArray = new LoggerRef[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (LoggerRef) this._loggerRefList.get(index);
        }
        return mArray;
    }

    public int getLoggerRefCount() {
        return this._loggerRefList.size();
    }

    public Param getParam(int index) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _paramList.size()) {
            return (Param) _paramList.get(index);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    public Param[] getParam() {
        int size = this._paramList.size();
        Param[] mArray = new Param[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Param) this._paramList.get(index);
        }
        return mArray;
    }

    public int getParamCount() {
        return this._paramList.size();
    }

    public RootRef getRootRef() {
        return this._rootRef;
    }

    /**
     * Converts a ValidationException from validate into false; other exceptions still propagate.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Removes only the first entry equal to the argument by equals.
     */
    public boolean removeLoggerRef(LoggerRef vLoggerRef) {
        boolean removed = _loggerRefList.remove(vLoggerRef);
        return removed;
    }

    public boolean removeParam(Param vParam) {
        boolean removed = _paramList.remove(vParam);
        return removed;
    }

    public void setAppenderRef(AppenderRef appenderRef) {
        this._appenderRef = appenderRef;
    }

    public void setClazz(java.lang.String clazz) {
        this._clazz = clazz;
    }

    /**
     * Replaces in place within the list's bounds; out-of-range indexes throw and leave the list
     * unchanged.
     */
    public void setLoggerRef(int index, LoggerRef vLoggerRef) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _loggerRefList.size()) {
            _loggerRefList.set(index, vLoggerRef);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Clears before copying, so a null array throws NullPointerException after the list is already
     * empty.
     */
    public void setLoggerRef(LoggerRef[] loggerRefArray) {
        this._loggerRefList.clear();
        for (int i = 0; i < loggerRefArray.length; i++) {
            this._loggerRefList.add(loggerRefArray[i]);
        }
    }

    public void setParam(int index, Param vParam) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _paramList.size()) {
            _paramList.set(index, vParam);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Same clear-then-copy order as setLoggerRef, applied to params.
     */
    public void setParam(Param[] paramArray) {
        this._paramList.clear();
        for (int i = 0; i < paramArray.length; i++) {
            this._paramList.add(paramArray[i]);
        }
    }

    public void setRootRef(RootRef rootRef) {
        this._rootRef = rootRef;
    }

    /**
     * Builds a new ErrorHandler from the XML read from reader, caching the Class object in
     * errorHandlerClass after the first lookup.
     */
    public static ErrorHandler unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (ErrorHandler) org.exolab.castor.xml.Unmarshaller.unmarshal(
                (errorHandlerClass == null ? (errorHandlerClass = loadClass("net.almevan.frp.config.log.ErrorHandler")) : errorHandlerClass), reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
     * A missing class surfaces as NoClassDefFoundError rather than a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class errorHandlerClass;

}
