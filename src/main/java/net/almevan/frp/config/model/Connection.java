package net.almevan.frp.config.model;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Класс Connection отвечает за хранение настроек соединения
 * между установленными системами.
 */
public class Connection
implements java.io.Serializable
{


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _connectionID;

    /**
     * The LAN and computer ids are plain text. Nothing in this class checks that they refer to
     * anything.
     */
    private java.lang.String _lan1ID;

    private java.lang.String _computerAID;

    private java.lang.String _lan2ID;

    private java.lang.String _computerBID;

    private java.lang.String _whoConnects;

    /**
     * The address is kept as text and is never parsed or checked here.
     */
    private java.lang.String _connectionIP;

    /**
     * The port is a String, not a number, so no range check happens in this class.
     */
    private java.lang.String _connectionPort;

    /**
     * Untyped list. Entries are cast to Job on read, and the shown methods only let Job references
     * or null in.
     */
    private java.util.ArrayList _jobList;


      //----------------/
     //- Constructors -/
    //----------------/

    public Connection() {
        super();
        // Created here so the job methods never see a null list; a new Connection starts with no
        // jobs.
        _jobList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * @param vJob
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addJob(final Job vJob)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end. Null and duplicate entries are accepted as they are.
        _jobList.add(vJob);
    } //-- void addJob(Job) 

    /**
     * 
     * @param index
     * @param vJob
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addJob(final int index, final Job vJob)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add needs 0 <= index <= size, and later entries shift right. With 3 jobs,
        // index 3 appends and index 4 throws.
        _jobList.add(index, vJob);
    } //-- void addJob(int, Job) 

    /**
     * Method clearJob
     */
    public void clearJob()
    {
        _jobList.clear();
    } //-- void clearJob() 

    /**
     * Method enumerateJob
     */
    public java.util.Enumeration enumerateJob()
    {
        // Walks the live list. If the list changes before the enumeration finishes, the next step
        // throws ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_jobList.iterator());
    } //-- java.util.Enumeration enumerateJob() 

    /**
     * Returns the value of field 'computerAID'.
     * 
     * @return the value of field 'ComputerAID'.
     */
    public java.lang.String getComputerAID()
    {
        return this._computerAID;
    } //-- java.lang.String getComputerAID() 

    /**
     * Returns the value of field 'computerBID'.
     * 
     * @return the value of field 'ComputerBID'.
     */
    public java.lang.String getComputerBID()
    {
        return this._computerBID;
    } //-- java.lang.String getComputerBID() 

    /**
     * Returns the value of field 'connectionID'.
     * 
     * @return the value of field 'ConnectionID'.
     */
    public java.lang.String getConnectionID()
    {
        return this._connectionID;
    } //-- java.lang.String getConnectionID() 

    /**
     * Returns the value of field 'connectionIP'.
     * 
     * @return the value of field 'ConnectionIP'.
     */
    public java.lang.String getConnectionIP()
    {
        return this._connectionIP;
    } //-- java.lang.String getConnectionIP() 

    /**
     * Returns the value of field 'connectionPort'.
     * 
     * @return the value of field 'ConnectionPort'.
     */
    public java.lang.String getConnectionPort()
    {
        return this._connectionPort;
    } //-- java.lang.String getConnectionPort() 

    /**
     * Method getJob
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public Job getJob(final int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _jobList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (Job) _jobList.get(index);
    } //-- Job getJob(int) 

    /**
     * Method getJob
     */
    public Job[] getJob()
    {
        int size = _jobList.size();
        // A new array on every call. Replacing its slots leaves the list alone, but the Job
        // objects themselves are shared.
        Job[] mArray = new Job[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Job) _jobList.get(index);
        }
        return mArray;
    } //-- Job[] getJob() 

    /**
     * Method getJobCount
     */
    public int getJobCount()
    {
        return _jobList.size();
    } //-- int getJobCount() 

    /**
     * Returns the value of field 'lan1ID'.
     * 
     * @return the value of field 'Lan1ID'.
     */
    public java.lang.String getLan1ID()
    {
        return this._lan1ID;
    } //-- java.lang.String getLan1ID() 

    /**
     * Returns the value of field 'lan2ID'.
     * 
     * @return the value of field 'Lan2ID'.
     */
    public java.lang.String getLan2ID()
    {
        return this._lan2ID;
    } //-- java.lang.String getLan2ID() 

    /**
     * Returns the value of field 'whoConnects'.
     * 
     * @return the value of field 'WhoConnects'.
     */
    public java.lang.String getWhoConnects()
    {
        return this._whoConnects;
    } //-- java.lang.String getWhoConnects() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException becomes false. Any other exception from the validator still
        // propagates.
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
        // Writes this object through Castor's static Marshaller. Failures surface as the declared
        // MarshalException or ValidationException.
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
     * Method removeJob
     * 
     * @param vJob
     */
    public boolean removeJob(final Job vJob)
    {
        // Removes only the first entry equal to vJob and returns false if none matches. Job does
        // not override equals, so matching is by reference.
        boolean removed = _jobList.remove(vJob);
        return removed;
    } //-- boolean removeJob(Job) 

    /**
     * Sets the value of field 'computerAID'.
     * 
     * @param computerAID the value of field 'computerAID'.
     */
    public void setComputerAID(final java.lang.String computerAID)
    {
        this._computerAID = computerAID;
    } //-- void setComputerAID(java.lang.String) 

    /**
     * Sets the value of field 'computerBID'.
     * 
     * @param computerBID the value of field 'computerBID'.
     */
    public void setComputerBID(final java.lang.String computerBID)
    {
        this._computerBID = computerBID;
    } //-- void setComputerBID(java.lang.String) 

    /**
     * Sets the value of field 'connectionID'.
     * 
     * @param connectionID the value of field 'connectionID'.
     */
    public void setConnectionID(final java.lang.String connectionID)
    {
        this._connectionID = connectionID;
    } //-- void setConnectionID(java.lang.String) 

    /**
     * Sets the value of field 'connectionIP'.
     * 
     * @param connectionIP the value of field 'connectionIP'.
     */
    public void setConnectionIP(final java.lang.String connectionIP)
    {
        this._connectionIP = connectionIP;
    } //-- void setConnectionIP(java.lang.String) 

    /**
     * Sets the value of field 'connectionPort'.
     * 
     * @param connectionPort the value of field 'connectionPort'.
     */
    public void setConnectionPort(final java.lang.String connectionPort)
    {
        this._connectionPort = connectionPort;
    } //-- void setConnectionPort(java.lang.String) 

    /**
     * 
     * @param index
     * @param vJob
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setJob(final int index, final Job vJob)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _jobList.size())) {
            throw new IndexOutOfBoundsException();
        }
        _jobList.set(index, vJob);
    } //-- void setJob(int, Job) 

    /**
     * 
     * @param jobArray
     */
    public void setJob(final Job[] jobArray)
    {
        //-- copy array
        _jobList.clear();
        
        // The list is cleared before jobArray.length is read, so a null array leaves the list
        // empty and then throws NullPointerException.
        for (int i = 0; i < jobArray.length; i++) {
            // Copies references one by one, so later changes to the array do not reach the list.
            _jobList.add(jobArray[i]);
        }
    } //-- void setJob(Job[]) 

    /**
     * Sets the value of field 'lan1ID'.
     * 
     * @param lan1ID the value of field 'lan1ID'.
     */
    public void setLan1ID(final java.lang.String lan1ID)
    {
        this._lan1ID = lan1ID;
    } //-- void setLan1ID(java.lang.String) 

    /**
     * Sets the value of field 'lan2ID'.
     * 
     * @param lan2ID the value of field 'lan2ID'.
     */
    public void setLan2ID(final java.lang.String lan2ID)
    {
        this._lan2ID = lan2ID;
    } //-- void setLan2ID(java.lang.String) 

    /**
     * Sets the value of field 'whoConnects'.
     * 
     * @param whoConnects the value of field 'whoConnects'.
     */
    public void setWhoConnects(final java.lang.String whoConnects)
    {
        this._whoConnects = whoConnects;
    } //-- void setWhoConnects(java.lang.String) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static net.almevan.frp.config.model.Connection unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The Class is looked up on the first call and kept in connectionClass. The check and the
        // store are not synchronized, so two threads may both load it and get the same Class.
        return (net.almevan.frp.config.model.Connection) Unmarshaller.unmarshal(
            connectionClass == null ? 
                connectionClass = loadClass(
                    "net.almevan.frp.config.model.Connection") : connectionClass, reader);
    } //-- net.almevan.frp.config.model.Connection unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A fresh Castor Validator per call checks this object against its class descriptor.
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
            // Turns the checked ClassNotFoundException into an Error so callers need not declare
            // it. Only the message is carried over, not the cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //-- static Class loadClass(String)

    /**
     * Static, so it is shared by all instances and is not part of the serialized state.
     */
    static Class connectionClass;

}
