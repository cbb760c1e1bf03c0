/*
 * Holds a category's priority or level as two references that start null and change only through
 * their setters. Nothing in this class stops both being set. CategoryChoiceDescriptor marks the
 * pair as a Castor choice for the validate, isValid, marshal and unmarshal calls, which all go
 * through Castor.
 */
package net.almevan.frp.config.log;

/**
 * The category priority or level.
 */
public class CategoryChoice implements java.io.Serializable {

    /**
	 * priority
	 */
    private Priority _priority;

    /**
	 * level
	 */
    private Level _level;

    public Level getLevel() {
        return _level;
    }

    public Priority getPriority() {
        return _priority;
    }

    /**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
    public boolean isValid() {
        // Any ValidationException becomes false, and its message is discarded.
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

    public void setLevel(final Level level) {
        _level = level;
    }

    public void setPriority(final Priority priority) {
        _priority = priority;
    }

    /**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return the unmarshaled Object.
	 */
    public static CategoryChoice unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Caches the Class lookup in categoryChoiceClass on first use, then lets Castor's
        // Unmarshaller read a CategoryChoice from the reader.
        return (CategoryChoice) org.exolab.castor.xml.Unmarshaller.unmarshal(categoryChoiceClass == null ? (categoryChoiceClass = loadClass("net.almevan.frp.config.log.CategoryChoice")) : categoryChoiceClass, reader);
    }

    /**
	 * Method validate
	 */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
	 * Field categoryChoiceClass
	 */
    static Class categoryChoiceClass;

    /**
	 * Method loadClass.
	 * 
	 * @param className
	 * @return Class
	 */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            // Rethrown as an unchecked Error so unmarshal need not declare ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
