/*
 * Holds two ordered lists, parameters and job filters, as a bean that Castor can marshal to XML,
 * unmarshal from XML and validate. Both lists have the same kinds of accessors: add, insert,
 * replace by index or from a whole array, remove by equality, clear, count, and read as one
 * element, as an array copy or as an Enumeration. The marshal, unmarshal and validate methods hand
 * the whole object to Castor's Marshaller, Unmarshaller and Validator, and isValid reports a
 * validation failure as false. unmarshal loads its target class once and caches it in a static
 * field.
 */
package net.almevan.frp.config.model;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

public class RootFilters implements Serializable
{
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/
	
	private ArrayList _paramList;
	/**
	 * Both lists are created empty in the constructor and are never replaced, so the methods below
	 * use them without null checks. They hold untyped elements that are cast to JobFilter or Param
	 * when read.
	 */
	private ArrayList _jobFilterList;
	
	// ----------------/
	// - Constructors -/
	// ----------------/
	
	public RootFilters()
    {
        super();
		
		this._paramList = new ArrayList();
		this._jobFilterList = new ArrayList();
    }
	
	// -----------/
	// - Methods -/
	// -----------/
	
	public void addJobFilter(JobFilter vJobFilter) throws IndexOutOfBoundsException
    {
        this._jobFilterList.add(vJobFilter);
    }
	
	/**
	 * Inserts at index and shifts later filters right. ArrayList accepts 0 to the current count,
	 * so an index equal to the count appends, and any other index throws
	 * IndexOutOfBoundsException.
	 */
	public void addJobFilter(int index, JobFilter vJobFilter) throws IndexOutOfBoundsException
    {
        this._jobFilterList.add(index, vJobFilter);
    }
	
	public void addParam(Param vParam) throws IndexOutOfBoundsException
    {
        this._paramList.add(vParam);
    }
	
	public void addParam(int index, Param vParam) throws IndexOutOfBoundsException
    {
        this._paramList.add(index, vParam);
    }
	
	public void clearJobFilter()
    {
        this._jobFilterList.clear();
    }
	
	public void clearParam()
    {
        this._paramList.clear();
    }
	
	public Enumeration enumerateJobFilter()
    {
        // Wraps an iterator over the live list rather than a copy, so changing the list while the
        // enumeration is in use can make the iterator fail.
        return new IteratorEnumeration(this._jobFilterList.iterator());
    }
	
	public Enumeration enumerateParam()
    {
        return new IteratorEnumeration(this._paramList.iterator());
    }
	
	public JobFilter getJobFilter(int index) throws IndexOutOfBoundsException
    {
		//-- check bounds for index
        if ((index < 0) || (index > this._jobFilterList.size())) {
            // A negative index fails here. An index at or past the count fails in the list's own
            // get, so any out-of-range index ends in IndexOutOfBoundsException.
            throw new IndexOutOfBoundsException();
        }     
		return (JobFilter) _jobFilterList.get(index);
    }
	
	public JobFilter[] getJobFilter()
    {
        int size = this._jobFilterList.size();
		// Copies into a new array, so a caller can change the array without changing the list,
		// though the JobFilter objects themselves are shared.
		JobFilter[] mArray = new JobFilter[size];
		for (int index = 0; index < size; index++) {
            mArray[index] = (JobFilter) _jobFilterList.get(index);
        }
        return mArray;
    }
	
	public int getJobFilterCount()
    {
        return this._jobFilterList.size();
    }
	
	public Param getParam(int index) throws IndexOutOfBoundsException
    {
		//-- check bounds for index
        if ((index < 0) || (index > this._paramList.size())) {
            throw new IndexOutOfBoundsException();
        }     
		return (Param) _paramList.get(index);
    }
	
	public Param[] getParam()
    {
        int size = this._paramList.size();
		Param[] mArray = new Param[size];
		for (int index = 0; index < size; index++) {
            mArray[index] = (Param) _paramList.get(index);
        }
        return mArray;
    }
	
	public int getParamCount()
    {
        return this._paramList.size();
    }
	
	public boolean isValid()
    {
        try {
			this.validate();
		} catch (ValidationException vex) {
			// Only ValidationException is turned into false; any other exception thrown during
			// validation still propagates.
			return false;
        }
		return true;
    }
	
	public void marshal(Writer out) throws MarshalException, ValidationException
    {
        // Castor writes this object, including both lists, as XML to the writer.
        Marshaller.marshal(this, out);
    }
	
	public void marshal(ContentHandler handler) throws IOException, MarshalException, 
        ValidationException
    {
        Marshaller.marshal(this, handler);
    }
	
	public boolean removeJobFilter(JobFilter vJobFilter)
    {
        // Removal matches by equals and drops only the first match; the result is false when
        // nothing matched.
        boolean removed = _jobFilterList.remove(vJobFilter);
		return removed;
    }
	
	public boolean removeParam(Param vParam)
    {
        boolean removed = _paramList.remove(vParam);
		return removed;
    }
	
	public void setJobFilter(int index, JobFilter vJobFilter) throws IndexOutOfBoundsException
    {
		//-- check bounds for index
        if ((index < 0) || (index > this._jobFilterList.size())) {
            throw new IndexOutOfBoundsException();
        }
		// Replaces the element in place, so the count stays the same.
		this._jobFilterList.set(index, vJobFilter);
    }
	
	public void setJobFilter(JobFilter[] jobFilterArray)
    {
        //-- copy array
		_jobFilterList.clear();
		// The list was cleared first, so the array fully replaces the old contents. A null array
		// throws NullPointerException after the list has already been emptied.
		for (int i = 0; i < jobFilterArray.length; i++) {
                this._jobFilterList.add(jobFilterArray[i]);
        }
    }
	
	public void setParam(int index, Param vParam) throws IndexOutOfBoundsException
    {
		//-- check bounds for index
        if ((index < 0) || (index > this._paramList.size())) {
            throw new IndexOutOfBoundsException();
        }
		this._paramList.set(index, vParam);
    }
	
	public void setParam(Param[] paramArray)
    {
        //-- copy array
		_paramList.clear();
		// Like setJobFilter, the old parameters are gone before copying starts.
		for (int i = 0; i < paramArray.length; i++) {
                this._paramList.add(paramArray[i]);
        }
    }
	
	public static net.almevan.frp.config.model.RootFilters unmarshal(Reader reader) throws MarshalException, ValidationException
    {
        // The class is resolved on first use and cached in rootFiltersClass. Castor then builds a
        // RootFilters from the XML that reader supplies.
        return (RootFilters) Unmarshaller.unmarshal((rootFiltersClass == null) ? (rootFiltersClass = loadClass("net.almevan.frp.config.model.RootFilters")) : rootFiltersClass, reader);
    }
	
	public void validate()
        throws ValidationException
    {
        Validator validator = new Validator();
        // Castor's Validator checks this object and throws ValidationException when a rule fails.
        validator.validate(this);
    }
	
	static Class rootFiltersClass = null;
	private static Class loadClass(String className)
		{
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException e) {
				// A missing class is rethrown as an Error, so callers of unmarshal do not catch a
				// checked exception for it.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
}
