package net.almevan.frp.config.model;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Класс FiltersConfig отвечает за хранение настроек фильтров.
 */
public class FiltersConfig
implements java.io.Serializable
{


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.util.ArrayList _jobFiltersList;

    /**
     * A single RootFilters that stays null until set or read from XML.
     */
    private RootFilters _rootFilters;


      //----------------/
     //- Constructors -/
    //----------------/

    public FiltersConfig() {
        super();
        // Created here so the filter methods never meet a null list; a new FiltersConfig starts
        // with none.
        _jobFiltersList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * @param vJobFilters
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addJobFilters(final JobFilters vJobFilters)
        throws java.lang.IndexOutOfBoundsException
    {
        // Unmarshalling reaches this through the descriptor's setValue, so each job-filters
        // element read is appended in document order.
        _jobFiltersList.add(vJobFilters);
    } //-- void addJobFilters(JobFilters) 

    /**
     * 
     * @param index
     * @param vJobFilters
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addJobFilters(final int index, final JobFilters vJobFilters)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add needs 0 <= index <= size. With 2 entries, index 2 appends and index 3
        // throws.
        _jobFiltersList.add(index, vJobFilters);
    } //-- void addJobFilters(int, JobFilters) 

    /**
     * Method clearJobFilters
     */
    public void clearJobFilters()
    {
        _jobFiltersList.clear();
    } //-- void clearJobFilters() 

    /**
     * Method enumerateJobFilters
     */
    public java.util.Enumeration enumerateJobFilters()
    {
        // Backed by the live list. Modifying the list mid-enumeration makes the next step throw
        // ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_jobFiltersList.iterator());
    } //-- java.util.Enumeration enumerateJobFilters() 

    /**
     * Method getJobFilters
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public JobFilters getJobFilters(final int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _jobFiltersList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (JobFilters) _jobFiltersList.get(index);
    } //-- JobFilters getJobFilters(int) 

    /**
     * Method getJobFilters
     */
    public JobFilters[] getJobFilters()
    {
        int size = _jobFiltersList.size();
        // Returns a fresh array. The descriptor's getValue uses it, so marshalling sees a snapshot
        // of the list at that moment.
        JobFilters[] mArray = new JobFilters[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (JobFilters) _jobFiltersList.get(index);
        }
        return mArray;
    } //-- JobFilters[] getJobFilters() 

    /**
     * Method getJobFiltersCount
     */
    public int getJobFiltersCount()
    {
        return _jobFiltersList.size();
    } //-- int getJobFiltersCount() 

    /**
     * Returns the value of field 'rootFilters'.
     * 
     * @return the value of field 'RootFilters'.
     */
    public RootFilters getRootFilters()
    {
        return this._rootFilters;
    } //-- RootFilters getRootFilters() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException maps to false. Anything else thrown by validate() still
        // escapes.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Method removeJobFilters
     * 
     * @param vJobFilters
     */
    public boolean removeJobFilters(final JobFilters vJobFilters)
    {
        // Removes the first entry equal to the argument and returns false when there is none.
        boolean removed = _jobFiltersList.remove(vJobFilters);
        return removed;
    } //-- boolean removeJobFilters(JobFilters) 

    /**
     * 
     * @param index
     * @param vJobFilters
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setJobFilters(final int index, final JobFilters vJobFilters)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _jobFiltersList.size())) {
            throw new IndexOutOfBoundsException();
        }
        _jobFiltersList.set(index, vJobFilters);
    } //-- void setJobFilters(int, JobFilters) 

    /**
     * 
     * @param jobFiltersArray
     */
    public void setJobFilters(final JobFilters[] jobFiltersArray)
    {
        //-- copy array
        _jobFiltersList.clear();
        
        // The list was cleared just above, before the length is read, so a null array leaves it
        // empty and then throws NullPointerException.
        for (int i = 0; i < jobFiltersArray.length; i++) {
            _jobFiltersList.add(jobFiltersArray[i]);
        }
    } //-- void setJobFilters(JobFilters[]) 

    /**
     * Sets the value of field 'rootFilters'.
     * 
     * @param rootFilters the value of field 'rootFilters'.
     */
    public void setRootFilters(final RootFilters rootFilters)
    {
        // Replaces any earlier value, and null is stored as given.
        this._rootFilters = rootFilters;
    } //-- void setRootFilters(RootFilters) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static net.almevan.frp.config.model.FiltersConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Loads the FiltersConfig Class once and keeps it in filtersConfigClass for later calls.
        return (net.almevan.frp.config.model.FiltersConfig) Unmarshaller.unmarshal(
            filtersConfigClass == null ? 
                filtersConfigClass = loadClass("net.almevan.frp.config.model.FiltersConfig")
                    : filtersConfigClass, reader);
    } //-- net.almevan.frp.config.model.FiltersConfig unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        Validator validator = new Validator();
        validator.validate(this);
    } //-- void validate() 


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
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //-- static Class loadClass(String)

    static Class filtersConfigClass;

}
