/*
 * Describes to the Castor XML framework how a FiltersConfig maps to a "filters-config" element
 * whose children come in a fixed sequence: any number of "job-filters" elements, then one
 * "root-filters" element. The constructor builds one field descriptor per child, each with an
 * anonymous handler that reads from or writes into a FiltersConfig and creates empty child objects
 * while unmarshalling. Class objects are loaded by name on first use through loadClass and cached
 * in static fields shared by all instances. The descriptor returns itself as its type validator.
 */
package net.almevan.frp.config.model;

/**
 * Класс FiltersConfigDescriptor отвечает за описание маппинга данных
 * класса FiltersConfig для парсера Castor.
 */
public class FiltersConfigDescriptor
extends org.exolab.castor.xml.util.XMLClassDescriptorImpl
{

      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/


    //----------------/
    //- Constructors -/
    //----------------/

    public FiltersConfigDescriptor() {
        super();
        // Element name this descriptor matches on input and writes on output; getXMLName returns
        // it.
        xmlName = "filters-config";
        // Children must appear in declared order, so job-filters elements come before
        // root-filters.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl         desc           = null;
        org.exolab.castor.xml.XMLFieldHandler                      handler        = null;
        org.exolab.castor.xml.FieldValidator     fieldValidator =  null;
        //-- initialize element descriptors

        //-- _jobFiltersList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                                            jobFiltersClass == null ?
                                                jobFiltersClass = loadClass("net.almevan.frp.config.model.JobFilters")
                                                    : jobFiltersClass,
                                            "_jobFiltersList",
                                            "job-filters",
                                            org.exolab.castor.xml.NodeType.Element);
        // getValue hands back the whole array from getJobFilters, but setValue is called once per
        // parsed element and appends, so three job-filters elements in the input become three
        // addJobFilters calls in document order.
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object )
                throws IllegalStateException
            {
                FiltersConfig target = (FiltersConfig) object;
                return target.getJobFilters();
            }
            public void setValue( Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    FiltersConfig target = (FiltersConfig) object;
                    target.addJobFilters( (JobFilters)  value);
                } catch (Exception ex) {
                    // A failed cast or add, such as a value that is not a JobFilters, is rethrown
                    // as IllegalStateException carrying only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Supplies the empty JobFilters that Castor fills from the element before passing it
            // to setValue.
            public Object newInstance( Object parent ) {
                return new JobFilters();
            }
        } );
        desc.setHandler(handler);
        // Marks the field as a collection, so the array from getValue is written as repeated
        // job-filters elements.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope 
          // Zero occurrences are allowed, so a filters-config with no job-filters children still
          // validates.
          fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
        //-- _rootFilters
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                                            rootFiltersClass == null ?
                                                rootFiltersClass = loadClass("net.almevan.frp.config.model.RootFilters")
                                                    : rootFiltersClass,
                                            "_rootFilters",
                                            "root-filters",
                                            org.exolab.castor.xml.NodeType.Element);
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object )
                throws IllegalStateException
            {
                FiltersConfig target = (FiltersConfig) object;
                return target.getRootFilters();
            }
            public void setValue( Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    FiltersConfig target = (FiltersConfig) object;
                    // Each call replaces the stored RootFilters rather than collecting them.
                    target.setRootFilters( (RootFilters) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance( Object parent ) {
                return new RootFilters();
            }
        } );
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // No occurrence limits are set here, so the FieldValidator's own defaults apply to
        // root-filters.
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- net.almevan.frp.config.model.FiltersConfigDescriptor()


    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method getAccessMode
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode()
    {
        return null;
    } //-- org.exolab.castor.mapping.AccessMode getAccessMode() 

    /**
     * Method getExtends
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends()
    {
        return null;
    } //-- org.exolab.castor.mapping.ClassDescriptor getExtends() 

    /**
     * Method getIdentity
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity()
    {
        return identity;
    } //-- org.exolab.castor.mapping.FieldDescriptor getIdentity() 

    /**
     * Method getJavaClass
     */
    public java.lang.Class getJavaClass()
    {
        // The first call loads FiltersConfig by name and stores it; later calls return the cached
        // Class.
        return filtersConfigClass == null ? 
            filtersConfigClass = 
                loadClass("net.almevan.frp.config.model.FiltersConfig") : filtersConfigClass;
    } //-- java.lang.Class getJavaClass() 

    /**
     * Method getNameSpacePrefix
     */
    public java.lang.String getNameSpacePrefix()
    {
        return nsPrefix;
    } //-- java.lang.String getNameSpacePrefix() 

    /**
     * Method getNameSpaceURI
     */
    public java.lang.String getNameSpaceURI()
    {
        return nsURI;
    } //-- java.lang.String getNameSpaceURI() 

    /**
     * Method getValidator
     */
    public org.exolab.castor.xml.TypeValidator getValidator()
    {
        // The descriptor serves as its own TypeValidator, so validation of FiltersConfig goes
        // through the field validators registered in the constructor.
        return this;
    } //-- org.exolab.castor.xml.TypeValidator getValidator() 

    /**
     * Method getXMLName
     */
    public java.lang.String getXMLName()
    {
        return xmlName;
    } //-- java.lang.String getXMLName() 


    /**
     * Load a class without throwing a ClassNotFoundException
     * 
     * @param className the name of the class
     */
    static Class loadClass(final String className)
    {
        try {
            return Class.forName(className );
        }
        catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an Error, so the inline ternaries that
            // call this need no try block; a missing class surfaces as NoClassDefFoundError with
            // the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //-- static Class loadClass(String)

    private java.lang.String nsPrefix;

    private java.lang.String nsURI;

    private java.lang.String xmlName;

    private org.exolab.castor.xml.XMLFieldDescriptor identity;

    /**
     * Cache for the JobFilters Class, filled by the constructor's ternary the first time any
     * instance is built.
     */
    static Class jobFiltersClass;

    static Class rootFiltersClass;

    static Class filtersConfigClass;

}
