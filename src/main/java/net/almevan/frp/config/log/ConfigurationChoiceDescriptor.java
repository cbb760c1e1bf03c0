/*
 * Describes to Castor how a ConfigurationChoice maps to XML. It has one element field, the
 * ConfigurationChoiceItem, which it reads through getConfigurationChoiceItem and writes through
 * setConfigurationChoiceItem. That field is marked as a container with no XML name and carries its
 * own ConfigurationChoiceItemDescriptor, and that nested descriptor maps the item's category or
 * logger element. Nothing in the class assigns the namespace, XML name or identity fields, so
 * their getters return null.
 */
package net.almevan.frp.config.log;

public class ConfigurationChoiceDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    private java.lang.String nsPrefix;

    private java.lang.String nsURI;

    private java.lang.String xmlName;

    private org.exolab.castor.xml.XMLFieldDescriptor identity;

    public ConfigurationChoiceDescriptor() {
        super();

        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.xml.XMLFieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        // -- initialize element descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                (configurationChoiceItemClass == null ? (configurationChoiceItemClass = loadClass("net.almevan.frp.config.log.ConfigurationChoiceItem")) : configurationChoiceItemClass),
                "configurationChoiceItem", null, org.exolab.castor.xml.NodeType.Element);
        // The handler is Castor's bridge to the target object; any failure while setting, such as
        // a value of another type failing the cast, is rethrown as IllegalStateException carrying
        // only the original's text.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                ConfigurationChoice target = (ConfigurationChoice) object;
                return target.getConfigurationChoiceItem();
            }

            public void setValue(java.lang.Object object, Object value) throws IllegalStateException,
                    IllegalArgumentException {
                try {
                    ConfigurationChoice target = (ConfigurationChoice) object;
                    target.setConfigurationChoiceItem((ConfigurationChoiceItem) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Gives the unmarshaller an empty item to populate.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new ConfigurationChoiceItem();
            }
        };
        desc.setHandler(handler);
        // As a container without a name of its own, the item's content appears directly inside the
        // parent's element instead of in a wrapper element.
        desc.setContainer(true);
        desc.setClassDescriptor(new ConfigurationChoiceItemDescriptor());
        // Single-valued, so a ConfigurationChoice holds at most one item.
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        // validation code for: _configurationChoiceItem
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
        // Resolved by name on the first call and cached in configurationChoiceClass.
        return (configurationChoiceClass == null ? (configurationChoiceClass = loadClass("net.almevan.frp.config.log.ConfigurationChoice")) : configurationChoiceClass);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor itself serves as the TypeValidator Castor uses for this class.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        return this;
    }

    public java.lang.String getXMLName() {
        return xmlName;
    }

    /**
     * A missing class becomes NoClassDefFoundError, so a classpath problem shows up when the
     * descriptor is built or queried.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class configurationChoiceItemClass;

    static Class configurationChoiceClass;

}
