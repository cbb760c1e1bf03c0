/*
 * Holds one log configuration as a Castor-bound object tree: three ordered lists (renderers,
 * appenders and configuration choices), a root, a category factory and three scalar attributes.
 * Callers fill it with unmarshal, which builds it from XML through Castor's Unmarshaller, or with
 * the add and set methods, and write it back with marshal. The constructor creates the list fields
 * once and nothing replaces them, so every accessor works on the same ArrayList instances. The
 * array setters clear and refill those lists instead of swapping them. validate and isValid run
 * Castor's Validator over the whole object.
 */
package net.almevan.frp.config.log;

import net.almevan.frp.config.log.types.ConfigurationDebugType;
import net.almevan.frp.config.log.types.ConfigurationThresholdType;

public class Configuration implements java.io.Serializable {

    /**
     * Declared default for threshold; the constructor assigns the same value again through
     * setThreshold, so both paths agree.
     */
    private ConfigurationThresholdType _threshold = net.almevan.frp.config.log.types.ConfigurationThresholdType
            .valueOf("null");

    private ConfigurationDebugType _debug = net.almevan.frp.config.log.types.ConfigurationDebugType.valueOf("null");

    /**
     * Defaults to the log4j namespace string, and the constructor sets the same text again through
     * setLog4j.
     */
    private java.lang.String _log4j = "http://jakarta.apache.org/log4j/";

    /**
     * These raw lists only receive elements through typed add and set methods, which is why the
     * getters below can cast each entry to its element type.
     */
    private java.util.ArrayList _rendererList;

    private java.util.ArrayList _appenderList;

    private java.util.ArrayList _configurationChoiceList;

    /**
     * Root and category factory have no default and stay null until a setter or the unmarshaller
     * fills them.
     */
    private Root _root;

    private CategoryFactory _categoryFactory;

    /**
     * A directly built Configuration has three empty lists and the same threshold, debug and log4j
     * defaults as the field declarations; nothing else is set.
     */
    public Configuration() {
        super();
        setThreshold(net.almevan.frp.config.log.types.ConfigurationThresholdType.valueOf("null"));
        setDebug(net.almevan.frp.config.log.types.ConfigurationDebugType.valueOf("null"));
        setLog4j("http://jakarta.apache.org/log4j/");
        this._rendererList = new java.util.ArrayList();
        this._appenderList = new java.util.ArrayList();
        this._configurationChoiceList = new java.util.ArrayList();
    }

    public void addAppender(Appender vAppender) throws java.lang.IndexOutOfBoundsException {
        this._appenderList.add(vAppender);
    }

    /**
     * Inserts at index and shifts later entries right; any index from 0 to the current size is
     * accepted, e.g. index 2 on a two-element list appends.
     */
    public void addAppender(int index, Appender vAppender) throws java.lang.IndexOutOfBoundsException {
        this._appenderList.add(index, vAppender);
    }

    public void addConfigurationChoice(ConfigurationChoice vConfigurationChoice)
            throws java.lang.IndexOutOfBoundsException {
        this._configurationChoiceList.add(vConfigurationChoice);
    }

    public void addConfigurationChoice(int index, ConfigurationChoice vConfigurationChoice)
            throws java.lang.IndexOutOfBoundsException {
        this._configurationChoiceList.add(index, vConfigurationChoice);
    }

    public void addRenderer(Renderer vRenderer) throws java.lang.IndexOutOfBoundsException {
        this._rendererList.add(vRenderer);
    }

    public void addRenderer(int index, Renderer vRenderer) throws java.lang.IndexOutOfBoundsException {
        this._rendererList.add(index, vRenderer);
    }

    /**
     * Empties the list in place; arrays returned earlier by getAppender keep their elements.
     */
    public void clearAppender() {
        this._appenderList.clear();
    }

    public void clearConfigurationChoice() {
        this._configurationChoiceList.clear();
    }

    public void clearRenderer() {
        this._rendererList.clear();
    }

    /**
     * The enumeration walks the live list through its iterator, so adding or removing appenders
     * while enumerating makes the next step throw ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateAppender() {
        return new org.exolab.castor.util.IteratorEnumeration(this._appenderList.iterator());
    }

    public java.util.Enumeration enumerateConfigurationChoice() {
        return new org.exolab.castor.util.IteratorEnumeration(this._configurationChoiceList.iterator());
    }

    public java.util.Enumeration enumerateRenderer() {
        return new org.exolab.castor.util.IteratorEnumeration(this._rendererList.iterator());
    }

    public Appender getAppender(int index) throws java.lang.IndexOutOfBoundsException {
        // Any index outside 0 to size minus one ends in IndexOutOfBoundsException.
        if (index >= 0 && index <= _appenderList.size()) {
            return (Appender) _appenderList.get(index);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Copies the references into a fresh array, so changing the returned array does not touch the
     * list, though the Appender objects themselves are shared.
     */
    public Appender[] getAppender() {
        int size = this._appenderList.size();
        Appender[] mArray = new Appender[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Appender) this._appenderList.get(index);
        }
        return mArray;
    }

    public int getAppenderCount() {
        return this._appenderList.size();
    }

    public CategoryFactory getCategoryFactory() {
        return this._categoryFactory;
    }

    public ConfigurationChoice getConfigurationChoice(int index) throws java.lang.IndexOutOfBoundsException {
        // Same bounds handling as getAppender, applied to the configuration choice list.
        if (index >= 0 && index <= _configurationChoiceList.size()) {
            return (ConfigurationChoice) _configurationChoiceList.get(index);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    public ConfigurationChoice[] getConfigurationChoice() {
        int size = this._configurationChoiceList.size();
        ConfigurationChoice[] mArray = new ConfigurationChoice[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (ConfigurationChoice) this._configurationChoiceList.get(index);
        }
        return mArray;
    }

    public int getConfigurationChoiceCount() {
        return this._configurationChoiceList.size();
    }

    public ConfigurationDebugType getDebug() {
        return this._debug;
    }

    public java.lang.String getLog4j() {
        return this._log4j;
    }

    public Renderer getRenderer(int index) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _rendererList.size()) {
            return (Renderer) _rendererList.get(index);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    public Renderer[] getRenderer() {
        int size = this._rendererList.size();
        Renderer[] mArray = new Renderer[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Renderer) this._rendererList.get(index);
        }
        return mArray;
    }

    public int getRendererCount() {
        return this._rendererList.size();
    }

    public Root getRoot() {
        return this._root;
    }

    public ConfigurationThresholdType getThreshold() {
        return this._threshold;
    }

    /**
     * Turns a ValidationException into false; any other runtime exception from validate still
     * propagates.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Castor's Marshaller writes this object as XML to the writer; ValidationException is declared
     * as well, so an invalid object can fail here.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * Same as the writer overload but emits SAX events to the given handler instead of text.
     */
    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Removes only the first element equal to the argument by equals and reports whether anything
     * was removed.
     */
    public boolean removeAppender(Appender vAppender) {
        boolean removed = _appenderList.remove(vAppender);
        return removed;
    }

    public boolean removeConfigurationChoice(ConfigurationChoice vConfigurationChoice) {
        boolean removed = _configurationChoiceList.remove(vConfigurationChoice);
        return removed;
    }

    public boolean removeRenderer(Renderer vRenderer) {
        boolean removed = _rendererList.remove(vRenderer);
        return removed;
    }

    /**
     * Replaces in place without changing the size; an index outside 0 to size minus one throws
     * IndexOutOfBoundsException and leaves the list as it was.
     */
    public void setAppender(int index, Appender vAppender) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _appenderList.size()) {
            _appenderList.set(index, vAppender);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Clears first and then copies the array in order; a null array throws NullPointerException
     * after the list has already been emptied, and null entries are stored as they are.
     */
    public void setAppender(Appender[] appenderArray) {
        this._appenderList.clear();
        for (int i = 0; i < appenderArray.length; i++) {
            this._appenderList.add(appenderArray[i]);
        }
    }

    public void setCategoryFactory(CategoryFactory categoryFactory) {
        this._categoryFactory = categoryFactory;
    }

    public void setConfigurationChoice(int index, ConfigurationChoice vConfigurationChoice)
            throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _configurationChoiceList.size()) {
            _configurationChoiceList.set(index, vConfigurationChoice);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    public void setConfigurationChoice(ConfigurationChoice[] configurationChoiceArray) {
        this._configurationChoiceList.clear();
        for (int i = 0; i < configurationChoiceArray.length; i++) {
            this._configurationChoiceList.add(configurationChoiceArray[i]);
        }
    }

    public void setDebug(ConfigurationDebugType debug) {
        this._debug = debug;
    }

    public void setLog4j(java.lang.String log4j) {
        this._log4j = log4j;
    }

    public void setRenderer(int index, Renderer vRenderer) throws java.lang.IndexOutOfBoundsException {
        if (index >= 0 && index <= _rendererList.size()) {
            _rendererList.set(index, vRenderer);
        } else {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * Same clear-then-copy order as setAppender, applied to renderers.
     */
    public void setRenderer(Renderer[] rendererArray) {
        this._rendererList.clear();
        for (int i = 0; i < rendererArray.length; i++) {
            this._rendererList.add(rendererArray[i]);
        }
    }

    public void setRoot(Root root) {
        this._root = root;
    }

    public void setThreshold(ConfigurationThresholdType threshold) {
        this._threshold = threshold;
    }

    /**
     * Builds a new Configuration from the XML read from reader; the Class object is looked up by
     * name on the first call and cached in configurationClass.
     */
    public static Configuration unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (Configuration) org.exolab.castor.xml.Unmarshaller.unmarshal(
                (configurationClass == null ? (configurationClass = loadClass("net.almevan.frp.config.log.Configuration")) : configurationClass), reader);
    }

    /**
     * A fresh Validator on each call checks this object's content, and any failure surfaces as
     * ValidationException.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so unmarshal needs no
     * extra checked exception in its signature.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Null until the first unmarshal call sets it.
     */
    static Class configurationClass;

}
