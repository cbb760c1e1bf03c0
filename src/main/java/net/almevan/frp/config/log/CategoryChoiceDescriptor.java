/*
 * Describes CategoryChoice to Castor's XML binding. The constructor registers one field descriptor
 * each for the priority and level child elements and groups them as a choice. Each descriptor
 * carries an anonymous handler that reads and writes the field through CategoryChoice's getter and
 * setter. The same handler creates an empty Priority or Level for the unmarshaller to fill. The
 * remaining getters report the bound Java class and hand back this descriptor as its own
 * validator.
 */
package net.almevan.frp.config.log;

/**
 * Class CategoryChoiceDescriptor.
 */
public class CategoryChoiceDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    /**
	 * Field nsPrefix
	 */
    private java.lang.String nsPrefix;

    /**
	 * Field nsURI
	 */
    private java.lang.String nsURI;

    /**
	 * Field xmlName
	 */
    private java.lang.String xmlName;

    /**
	 * Field identity
	 */
    private org.exolab.castor.xml.XMLFieldDescriptor identity;

    public CategoryChoiceDescriptor() {
        super();
        // -- set grouping compositor
        setCompositorAsChoice();
        // These three locals are reused for both fields; each is reassigned before the next field
        // is built.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.xml.XMLFieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;
        // -- _priority
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(priorityClass == null ? (priorityClass = loadClass("net.almevan.frp.config.log.Priority")) : priorityClass, "_priority", "priority", org.exolab.castor.xml.NodeType.Element);
        // Castor calls getValue when writing a CategoryChoice, and setValue and newInstance when
        // reading its priority element.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

            public java.lang.Object getValue(final java.lang.Object object) throws java.lang.IllegalStateException {
                final CategoryChoice target = (CategoryChoice) object;
                return target.getPriority();
            }

            public void setValue(final java.lang.Object object, final java.lang.Object value) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
                try {
                    final CategoryChoice target = (CategoryChoice) object;
                    target.setPriority((Priority) value);
                } catch (final java.lang.Exception ex) {
                    // Any failure, such as a ClassCastException from a value that is not a
                    // Priority, reaches Castor as IllegalStateException carrying only the original
                    // exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            // The parent is ignored; each call returns a new Priority for Castor to populate from
            // the element.
            public java.lang.Object newInstance(final java.lang.Object parent) {
                return new Priority();
            }
        };
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // -- validation code for: _priority
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Attaching the validator after addFieldDescriptor still takes effect, because desc is the
        // same object that was added.
        desc.setValidator(fieldValidator);
        // -- _level
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(levelClass == null ? (levelClass = loadClass("net.almevan.frp.config.log.Level")) : levelClass, "_level", "level", org.exolab.castor.xml.NodeType.Element);
        // Mirrors the priority handler for the level element, casting to Level instead.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {

            public java.lang.Object getValue(final java.lang.Object object) throws java.lang.IllegalStateException {
                final CategoryChoice target = (CategoryChoice) object;
                return target.getLevel();
            }

            public void setValue(final java.lang.Object object, final java.lang.Object value) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
                try {
                    final CategoryChoice target = (CategoryChoice) object;
                    target.setLevel((Level) value);
                } catch (final java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public java.lang.Object newInstance(final java.lang.Object parent) {
                return new Level();
            }
        };
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // -- validation code for: _level
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        desc.setValidator(fieldValidator);
    }

    /**
     * Null means no access mode is declared; getExtends likewise reports no described superclass.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.ClassDescriptor getExtends() {
        return null;
    }

    /**
     * Nothing in this class assigns identity, nsPrefix, nsURI or xmlName, so these getters return
     * null.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public java.lang.Class getJavaClass() {
        return net.almevan.frp.config.log.CategoryChoice.class;
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Returns this descriptor as the validator Castor applies to CategoryChoice instances.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        return this;
    }

    public java.lang.String getXMLName() {
        return xmlName;
    }

    /**
	 * Field priorityClass
	 */
    static Class priorityClass;
    /**
	 * Field levelClass
	 */
    static Class levelClass;

    /**
	 * Method loadClass.
	 * 
	 * @param className
	 * @return Class
	 */
    static Class loadClass(final String className) {
        // A missing class becomes NoClassDefFoundError, so the constructor fails with an Error
        // rather than a checked exception.
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
