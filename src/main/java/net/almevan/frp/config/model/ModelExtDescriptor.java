/*
 * Describes to Castor how a ModelExt maps to XML: a "model-ext" element whose children follow in
 * sequence and hold one non-repeating "filters-config" element. The constructor builds a field
 * descriptor for that child. It attaches an anonymous handler that reads and writes the value
 * through ModelExt's filtersConfig accessors, plus a field validator. Class objects for ModelExt
 * and FiltersConfig are looked up by name on first use and cached in static fields. Namespace
 * prefix, URI and identity are never assigned here, so their getters return null.
 */
package net.almevan.frp.config.model;

/**
 * Class ModelExtDescriptor.
 */
public class ModelExtDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    private String nsPrefix;

    private String nsURI;

    private String xmlName;

    private org.exolab.castor.xml.XMLFieldDescriptor identity;

    public ModelExtDescriptor() {
        super();
        xmlName = "model-ext";
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.xml.XMLFieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _filtersConfig
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(filtersConfigClass == null
                ? (filtersConfigClass = class$("net.almevan.frp.config.model.FiltersConfig")) : filtersConfigClass,
                "_filtersConfig", "filters-config", org.exolab.castor.xml.NodeType.Element);
        // getValue reads the child from a ModelExt, setValue stores one into it, and newInstance
        // supplies a fresh FiltersConfig for the child element to be read into.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

                    public Object getValue(final Object object) throws IllegalStateException {
                        final ModelExt target = (ModelExt) object;
                        return target.getFiltersConfig();
                    }

                    public void setValue(final Object object, final Object value) throws IllegalStateException,
                            IllegalArgumentException {
                        // A value that is not a FiltersConfig fails the cast; that failure, or any
                        // setter failure, is rethrown as IllegalStateException carrying only the
                        // original exception's text.
                        try {
                            final ModelExt target = (ModelExt) object;
                            target.setFiltersConfig((FiltersConfig) value);
                        } catch (Exception ex) {
                            throw new IllegalStateException(ex.toString());
                        }
                    }

                    public Object newInstance(final Object parent) {
                        return new FiltersConfig();
                    }
                };
        desc.setHandler(handler);
        // Single-valued, so one filters-config child is held and the handler replaces rather than
        // appends.
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: _filtersConfig
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // No occurrence bounds are set on this validator before it is attached.
        desc.setValidator(fieldValidator);
    } // -- net.almevan.frp.config.model.ModelExtDescriptor()

    /**
     * Method getAccessMode.
     * 
     * @return AccessMode
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    } // -- org.exolab.castor.mapping.AccessMode getAccessMode()

    /**
     * Method getExtends.
     * 
     * @return ClassDescriptor
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends() {
        // Null means this descriptor names no parent class descriptor.
        return null;
    } // -- org.exolab.castor.mapping.ClassDescriptor getExtends()

    /**
     * Method getIdentity.
     * 
     * @return FieldDescriptor
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    } // -- org.exolab.castor.mapping.FieldDescriptor getIdentity()

    /**
     * Method getJavaClass.
     * 
     * @return Class
     */
    public Class getJavaClass() {
        // Resolved by name on the first call and cached in modelExtClass for later calls.
        return modelExtClass == null ? (modelExtClass = class$("net.almevan.frp.config.model.ModelExt")) : modelExtClass;
    } // -- java.lang.Class getJavaClass()

    /**
     * Method getNameSpacePrefix.
     * 
     * @return String
     */
    public String getNameSpacePrefix() {
        return nsPrefix;
    } // -- java.lang.String getNameSpacePrefix()

    /**
     * Method getNameSpaceURI.
     * 
     * @return String
     */
    public String getNameSpaceURI() {
        return nsURI;
    } // -- java.lang.String getNameSpaceURI()

    /**
     * Method getValidator.
     * 
     * @return TypeValidator
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        // The descriptor acts as its own type validator.
        return this;
    } // -- org.exolab.castor.xml.TypeValidator getValidator()

    /**
     * Method getXMLName.
     * 
     * @return String
     */
    public String getXMLName() {
        return xmlName;
    } // -- java.lang.String getXMLName()

    /**
     * Converts a missing class into the unchecked NoClassDefFoundError, so the constructor and
     * getJavaClass need no checked-exception handling.
     */
    static Class class$(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Null until the constructor first resolves FiltersConfig through class$.
     */
    static Class filtersConfigClass;

    static Class modelExtClass;

} // -- net/almevan/frp/config/model/ModelExtDescriptor.java
