package net.almevan.frp.config.livestatus.types;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class StatusEntries.
 * 
 */
public class StatusEntries implements java.io.Serializable {

	//--------------/
	//- Attributes -/
	//--------------/

    private java.util.ArrayList _statusEntryList;

      //----------------/
     //- Constructors -/
    //----------------/

	public StatusEntries() {
        super();
        // The list is never null, and every method below relies on that. Entries keep insertion
        // order and may repeat.
        this._statusEntryList = new ArrayList();
    }

      //-----------/
     //- Methods -/
    //-----------/

	/**
     * 
     * 
     * @param vStatusEntry
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addStatusEntry(final StatusEntry vStatusEntry) 
        throws java.lang.IndexOutOfBoundsException {
        // Always appends at the end.
        this._statusEntryList.add(vStatusEntry);
    }

    /**
     * 
     * 
     * @param index
     * @param vStatusEntry
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addStatusEntry(final int index, final StatusEntry vStatusEntry)
        throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to size inclusive; an index equal to size appends.
        this._statusEntryList.add(index, vStatusEntry);
    }

    /**
     * Method clearStatusEntry.
     */
    public void clearStatusEntry() {
        this._statusEntryList.clear();
    }

    /**
     * Method enumerateStatusEntry.
     * 
     * @return an Enumeration over all
     * StatusEntry elements
     */
    public java.util.Enumeration enumerateStatusEntry() {
        // The enumeration reads the live list. If the list changes structurally before it
        // finishes, the next nextElement call throws ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(this._statusEntryList.iterator());
    }

    /**
     * Method getStatusEntry.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return the value of the StatusEntry at the given index
     */
    public net.almevan.frp.config.livestatus.types.StatusEntry getStatusEntry(final int index)
        throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index > this._statusEntryList.size()) {
            throw new IndexOutOfBoundsException();
        }
        
        return (StatusEntry) _statusEntryList.get(index);
    }

    /**
     * Method getStatusEntry.Returns the contents of the collection in
     * an Array.
     * 
     * @return this collection as an Array
     */
    public net.almevan.frp.config.livestatus.types.StatusEntry[] getStatusEntry() {
        // Builds a new array, so callers may add or remove entries while looping over it. The
        // StatusEntry objects themselves are shared with the list.
        int size = this._statusEntryList.size();
        net.almevan.frp.config.livestatus.types.StatusEntry[] mArray = new net.almevan.frp.config.livestatus.types.StatusEntry[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (net.almevan.frp.config.livestatus.types.StatusEntry) this._statusEntryList.get(index);
        }
        return mArray;
    }

    /**
     * Method getStatusEntryCount.
     * 
     * @return the size of this collection
     */
    public int getStatusEntryCount() {
        return this._statusEntryList.size();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Runs full schema validation and reports failure as false instead of an exception.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor validates before writing. An empty list fails with ValidationException, because
        // the descriptor requires at least one StatusEntry.
        Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method removeStatusEntry.
     * 
     * @param vStatusEntry
     * @return true if the object was removed from the collection.
     */
    public boolean removeStatusEntry(final net.almevan.frp.config.livestatus.types.StatusEntry vStatusEntry) {
        // Matches by equals, which StatusEntry does not override. Only the same instance is
        // removed, and only its first occurrence.
        boolean removed = _statusEntryList.remove(vStatusEntry);
        return removed;
    }

    /**
     * 
     * 
     * @param index
     * @param vStatusEntry
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setStatusEntry(final int index, final net.almevan.frp.config.livestatus.types.StatusEntry vStatusEntry)
        throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index > this._statusEntryList.size()) {
            throw new IndexOutOfBoundsException();
        }
        this._statusEntryList.set(index, vStatusEntry);
    }

    /**
     * 
     * 
     * @param vStatusEntryArray
     */
    public void setStatusEntry(final net.almevan.frp.config.livestatus.types.StatusEntry[] vStatusEntryArray) {
        //-- copy array
        _statusEntryList.clear();

        // A null array throws NullPointerException after the list has already been cleared.
        for (int i = 0; i < vStatusEntryArray.length; i++) {
                this._statusEntryList.add(vStatusEntryArray[i]);
        }
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled
     * net.almevan.frp.config.livestatus.types.StatusEntries
     */
    public static net.almevan.frp.config.livestatus.types.StatusEntries unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The descriptor's setter appends once per child element, so entries come back in document
        // order.
        return (net.almevan.frp.config.livestatus.types.StatusEntries) Unmarshaller.unmarshal(net.almevan.frp.config.livestatus.types.StatusEntries.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        Validator validator = new Validator();
        // Checks against StatusEntriesDescriptor, so the minimum of one entry applies here too.
        validator.validate(this);
    }

}
