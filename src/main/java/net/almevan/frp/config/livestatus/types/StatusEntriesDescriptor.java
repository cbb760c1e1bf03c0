package net.almevan.frp.config.livestatus.types;

import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Class StatusEntriesDescriptor.
 * 
 */
public class StatusEntriesDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl  {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String nsPrefix;
    /**
     * nsURI and nsPrefix are never assigned, so their getters return null and the XML carries no
     * namespace.
     */
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    /**
     * Never assigned, so getIdentity always returns null.
     */
    private org.exolab.castor.xml.XMLFieldDescriptor identity;


      //----------------/
     //- Constructors -/
    //----------------/

    public StatusEntriesDescriptor() {
        super();
        // Root element name, which the marshalled and unmarshalled XML must both use.
        xmlName = "StatusEntries";
        // Child elements are handled as an ordered sequence.
        setCompositorAsSequence();

        XMLFieldDescriptorImpl  desc           = null;
        XMLFieldHandler         handler        = null;
        FieldValidator          fieldValidator = null;
        //-- initialize element descriptors
        
        //-- _statusEntryList
        desc = new XMLFieldDescriptorImpl( net.almevan.frp.config.livestatus.types.StatusEntry.class, "_statusEntryList", "StatusEntry", org.exolab.castor.xml.NodeType.Element);        handler = new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                StatusEntries target = (StatusEntries) object;
                // Marshalling reads an array copy, not the live list.
                return target.getStatusEntry();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    StatusEntries target = (StatusEntries) object;
                    // Called once per unmarshalled child. It appends, so document order is kept.
                    target.addStatusEntry( (net.almevan.frp.config.livestatus.types.StatusEntry) value);
                } catch (Exception ex) {
                    // Any failure is rethrown keeping only its text.
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance( java.lang.Object parent ) {
                // Gives a fresh empty entry for each child element. Castor fills it before passing
                // it to setValue.
                return new net.almevan.frp.config.livestatus.types.StatusEntry();
            }
        };
        desc.setHandler(handler);
        // Required and multivalued. Together with minOccurs 1 below, a StatusEntries with no
        // entries fails validation.
        desc.setRequired(true);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        
        //-- validation code for: _statusEntryList
        fieldValidator = new FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);
        
    }

      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        return null;
    }

    /**
     * Method getExtends.
     * 
     * @return the extends value of this class
     * descriptor.
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends(
    ) {
        return null;
    }

    /**
     * Method getIdentity.
     * 
     * @return the identity value of this class
     * descriptor.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        return identity;
    }

    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this
     * descriptor.
     */
    public java.lang.Class getJavaClass(
    ) {
        return net.almevan.frp.config.livestatus.types.StatusEntries.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as
     * XML.
     */
    public java.lang.String getNameSpacePrefix(
    ) {
        return nsPrefix;
    }

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    public java.lang.String getNameSpaceURI(
    ) {
        return nsURI;
    }

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        // The descriptor is also the type validator, so the field validator registered above
        // applies.
        return this;
    }

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    public java.lang.String getXMLName(
    ) {
        return xmlName;
    }

}
