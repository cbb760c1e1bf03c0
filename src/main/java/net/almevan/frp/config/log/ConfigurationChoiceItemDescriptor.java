/*
 * Tells Castor how a ConfigurationChoiceItem maps to XML: a category element and a logger element,
 * each bound to the item's matching getter and setter through an anonymous handler. The compositor
 * is set to choice, so the two elements are treated as alternatives rather than a sequence. The
 * Category, Logger and item classes are looked up through loadClass and cached in static fields on
 * first use. Nothing in the class assigns the namespace, XML name or identity fields, and their
 * getters return null.
 */
package net.almevan.frp.config.log;

public class ConfigurationChoiceItemDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    private java.lang.String nsPrefix;

    private java.lang.String nsURI;

    private java.lang.String xmlName;

    private org.exolab.castor.xml.XMLFieldDescriptor identity;

    public ConfigurationChoiceItemDescriptor() {
        super();
        // Marks the fields added below as a choice group, so an item is expected to carry one of
        // the two elements, not both in order.
        setCompositorAsChoice();

        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.xml.XMLFieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        // -- initialize element descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                (categoryClass == null ? (categoryClass = loadClass("net.almevan.frp.config.log.Category")) : categoryClass),
                "_category", "category", org.exolab.castor.xml.NodeType.Element);
        // Reads and writes the category through the item's accessors; a value of another type
        // fails the cast and is rethrown as IllegalStateException with only the original's text.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                ConfigurationChoiceItem target = (ConfigurationChoiceItem) object;
                return target.getCategory();
            }

            public void setValue(java.lang.Object object, Object value) throws IllegalStateException,
                    IllegalArgumentException {
                try {
                    ConfigurationChoiceItem target = (ConfigurationChoiceItem) object;
                    target.setCategory((Category) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Supplies an empty Category for the unmarshaller to fill.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new Category();
            }
        };
        desc.setHandler(handler);
        // At most one category per item.
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        // validation code for: _category
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        desc.setValidator(fieldValidator);

        // Second field, built the same way as the category one but bound to the logger element and
        // to getLogger and setLogger.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                (loggerClass == null ? (loggerClass = loadClass("net.almevan.frp.config.log.Logger")) : loggerClass),
                "_logger", "logger", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                ConfigurationChoiceItem target = (ConfigurationChoiceItem) object;
                return target.getLogger();
            }

            public void setValue(java.lang.Object object, Object value) throws IllegalStateException,
                    IllegalArgumentException {
                try {
                    ConfigurationChoiceItem target = (ConfigurationChoiceItem) object;
                    target.setLogger((Logger) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Supplies an empty Logger for the unmarshaller to fill.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new Logger();
            }
        };
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        // validation code for: _logger
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        desc.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public java.lang.Class getJavaClass() {
        // Resolved by name once and cached in configurationChoiceItemClass.
        return (configurationChoiceItemClass == null ? (configurationChoiceItemClass = loadClass("net.almevan.frp.config.log.ConfigurationChoiceItem")) : configurationChoiceItemClass);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor itself serves as the TypeValidator for this class.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        return this;
    }

    public java.lang.String getXMLName() {
        return xmlName;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class categoryClass;

    static Class loggerClass;

    /**
     * This cache is separate from the same-named field in ConfigurationChoiceDescriptor; each
     * class fills its own on first use.
     */
    static Class configurationChoiceItemClass;

}
