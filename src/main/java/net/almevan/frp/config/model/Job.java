package net.almevan.frp.config.model;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Класс Job отвечает за хранение настроек заданий, на основе
 * которых будет производиться синхронизация/дублирование папок.
 */
public class Job
implements java.io.Serializable
{


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _connectionID;

    /**
     * Links the job to a connection by id text only. Connection.addJob does not set it, so the id
     * and the list that holds the job stay in step only if callers set both.
     */
    private java.lang.String _jobID;

    /**
     * No uniqueness or emptiness check is made on the name here.
     */
    private java.lang.String _jobName;

    /**
     * All throttling and rate settings are Strings. Nothing in this class parses them or checks
     * units and ranges.
     */
    private java.lang.String _useBandwidthThrottling;

    private java.lang.String _bandwidthThrottling;

    private java.lang.String _maxUploadRate;

    private java.lang.String _maxDownloadRate;

    /**
     * Free text. No set of allowed values is enforced in this class.
     */
    private java.lang.String _syncType;

    /**
     * The compression, encryption and active flags are text, not booleans, and are stored as
     * given.
     */
    private java.lang.String _fileCompression;

    private java.lang.String _fileEncryption;

    private java.lang.String _jobActive;

    /**
     * Both passwords are held exactly as passed in. This class does no encoding.
     */
    private java.lang.String _srcPassword;

    private java.lang.String _dstPassword;

    /**
     * Untyped list. Entries are cast to DirectoryPair on read, and the shown methods only let
     * DirectoryPair references or null in.
     */
    private java.util.ArrayList _directoryPairList;

    /**
     * A single optional schedule that stays null until set.
     */
    private net.almevan.frp.config.model.JobDailySchedule _jobDailySchedule;


      //----------------/
     //- Constructors -/
    //----------------/

    public Job() {
        super();
        // Created here so the pair methods never see a null list; a new Job starts with no pairs.
        _directoryPairList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * @param vDirectoryPair
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addDirectoryPair(final DirectoryPair vDirectoryPair)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end. Null and duplicate pairs are accepted.
        _directoryPairList.add(vDirectoryPair);
    } //-- void addDirectoryPair(DirectoryPair) 

    /**
     * 
     * @param index
     * @param vDirectoryPair
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addDirectoryPair(final int index, final DirectoryPair vDirectoryPair)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add needs 0 <= index <= size. With 4 pairs, index 4 appends and index 5
        // throws.
        _directoryPairList.add(index, vDirectoryPair);
    } //-- void addDirectoryPair(int, DirectoryPair) 

    /**
     * Method clearDirectoryPair
     */
    public void clearDirectoryPair()
    {
        _directoryPairList.clear();
    } //-- void clearDirectoryPair() 

    /**
     * Method enumerateDirectoryPair
     */
    public java.util.Enumeration enumerateDirectoryPair()
    {
        // Walks the live list. Changing it before the enumeration finishes makes the next step
        // throw ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_directoryPairList.iterator());
    } //-- java.util.Enumeration enumerateDirectoryPair() 

    /**
     * Returns the value of field 'bandwidthThrottling'.
     * 
     * @return the value of field 'BandwidthThrottling'.
     */
    public java.lang.String getBandwidthThrottling()
    {
        return this._bandwidthThrottling;
    } //-- java.lang.String getBandwidthThrottling() 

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
     * Method getDirectoryPair
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public DirectoryPair getDirectoryPair(final int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _directoryPairList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (DirectoryPair) _directoryPairList.get(index);
    } //-- DirectoryPair getDirectoryPair(int) 

    /**
     * Method getDirectoryPair
     */
    public DirectoryPair[] getDirectoryPair()
    {
        int size = _directoryPairList.size();
        // A new array on every call. The DirectoryPair objects inside are shared with the list,
        // not copied.
        DirectoryPair[] mArray = new DirectoryPair[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (DirectoryPair) _directoryPairList.get(index);
        }
        return mArray;
    } //-- DirectoryPair[] getDirectoryPair() 

    /**
     * Method getDirectoryPairCount
     */
    public int getDirectoryPairCount()
    {
        return _directoryPairList.size();
    } //-- int getDirectoryPairCount() 

    /**
     * Returns the value of field 'dstPassword'.
     * 
     * @return the value of field 'DstPassword'.
     */
    public java.lang.String getDstPassword()
    {
        return this._dstPassword;
    } //-- java.lang.String getDstPassword() 

    /**
     * Returns the value of field 'fileCompression'.
     * 
     * @return the value of field 'FileCompression'.
     */
    public java.lang.String getFileCompression()
    {
        return this._fileCompression;
    } //-- java.lang.String getFileCompression() 

    /**
     * Returns the value of field 'fileEncryption'.
     * 
     * @return the value of field 'FileEncryption'.
     */
    public java.lang.String getFileEncryption()
    {
        return this._fileEncryption;
    } //-- java.lang.String getFileEncryption() 

    /**
     * Returns the value of field 'jobActive'.
     * 
     * @return the value of field 'JobActive'.
     */
    public java.lang.String getJobActive()
    {
        return this._jobActive;
    } //-- java.lang.String getJobActive() 

    /**
     * Returns the value of field 'jobDailySchedule'.
     * 
     * @return the value of field 'JobDailySchedule'.
     */
    public net.almevan.frp.config.model.JobDailySchedule getJobDailySchedule()
    {
        return this._jobDailySchedule;
    } //-- net.almevan.frp.config.model.JobDailySchedule getJobDailySchedule() 

    /**
     * Returns the value of field 'jobID'.
     * 
     * @return the value of field 'JobID'.
     */
    public java.lang.String getJobID()
    {
        return this._jobID;
    } //-- java.lang.String getJobID() 

    /**
     * Returns the value of field 'jobName'.
     * 
     * @return the value of field 'JobName'.
     */
    public java.lang.String getJobName()
    {
        return this._jobName;
    } //-- java.lang.String getJobName() 

    /**
     * Returns the value of field 'maxDownloadRate'.
     * 
     * @return the value of field 'MaxDownloadRate'.
     */
    public java.lang.String getMaxDownloadRate()
    {
        return this._maxDownloadRate;
    } //-- java.lang.String getMaxDownloadRate() 

    /**
     * Returns the value of field 'maxUploadRate'.
     * 
     * @return the value of field 'MaxUploadRate'.
     */
    public java.lang.String getMaxUploadRate()
    {
        return this._maxUploadRate;
    } //-- java.lang.String getMaxUploadRate() 

    /**
     * Returns the value of field 'srcPassword'.
     * 
     * @return the value of field 'SrcPassword'.
     */
    public java.lang.String getSrcPassword()
    {
        return this._srcPassword;
    } //-- java.lang.String getSrcPassword() 

    /**
     * Returns the value of field 'syncType'.
     * 
     * @return the value of field 'SyncType'.
     */
    public java.lang.String getSyncType()
    {
        return this._syncType;
    } //-- java.lang.String getSyncType() 

    /**
     * Returns the value of field 'useBandwidthThrottling'.
     * 
     * @return the value of field 'UseBandwidthThrottling'.
     */
    public java.lang.String getUseBandwidthThrottling()
    {
        return this._useBandwidthThrottling;
    } //-- java.lang.String getUseBandwidthThrottling() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException becomes false. Other exceptions propagate.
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
        // Castor writes the nested pairs and schedule along with the job fields.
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
     * Method removeDirectoryPair
     * 
     * @param vDirectoryPair
     */
    public boolean removeDirectoryPair(final DirectoryPair vDirectoryPair)
    {
        // Removes the first entry equal to the argument. DirectoryPair does not override equals,
        // so matching is by reference, and the method returns false if none is found.
        boolean removed = _directoryPairList.remove(vDirectoryPair);
        return removed;
    } //-- boolean removeDirectoryPair(DirectoryPair) 

    /**
     * Sets the value of field 'bandwidthThrottling'.
     * 
     * @param bandwidthThrottling the value of field 'bandwidthThrottling'.
     */
    public void setBandwidthThrottling(final java.lang.String bandwidthThrottling)
    {
        this._bandwidthThrottling = bandwidthThrottling;
    } //-- void setBandwidthThrottling(java.lang.String) 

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
     * 
     * @param index
     * @param vDirectoryPair
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setDirectoryPair(final int index, final DirectoryPair vDirectoryPair)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index > _directoryPairList.size())) {
            throw new IndexOutOfBoundsException();
        }
        _directoryPairList.set(index, vDirectoryPair);
    } //-- void setDirectoryPair(int, DirectoryPair) 

    /**
     * 
     * @param directoryPairArray
     */
    public void setDirectoryPair(final DirectoryPair[] directoryPairArray)
    {
        //-- copy array
        _directoryPairList.clear();
        
        // The list is emptied before the array length is read, so a null array leaves no pairs and
        // then throws NullPointerException.
        for (int i = 0; i < directoryPairArray.length; i++) {
            // Copies the references, so later changes to the array do not affect the list.
            _directoryPairList.add(directoryPairArray[i]);
        }
    } //-- void setDirectoryPair(DirectoryPair[]) 

    /**
     * Sets the value of field 'dstPassword'.
     * 
     * @param dstPassword the value of field 'dstPassword'.
     */
    public void setDstPassword(final java.lang.String dstPassword)
    {
        this._dstPassword = dstPassword;
    } //-- void setDstPassword(java.lang.String) 

    /**
     * Sets the value of field 'fileCompression'.
     * 
     * @param fileCompression the value of field 'fileCompression'.
     */
    public void setFileCompression(final java.lang.String fileCompression)
    {
        this._fileCompression = fileCompression;
    } //-- void setFileCompression(java.lang.String) 

    /**
     * Sets the value of field 'fileEncryption'.
     * 
     * @param fileEncryption the value of field 'fileEncryption'.
     */
    public void setFileEncryption(final java.lang.String fileEncryption)
    {
        this._fileEncryption = fileEncryption;
    } //-- void setFileEncryption(java.lang.String) 

    /**
     * Sets the value of field 'jobActive'.
     * 
     * @param jobActive the value of field 'jobActive'.
     */
    public void setJobActive(final java.lang.String jobActive)
    {
        this._jobActive = jobActive;
    } //-- void setJobActive(java.lang.String) 

    /**
     * Sets the value of field 'jobDailySchedule'.
     * 
     * @param jobDailySchedule the value of field 'jobDailySchedule'.
     */
    public void setJobDailySchedule(final net.almevan.frp.config.model.JobDailySchedule jobDailySchedule)
    {
        // Replaces the previous schedule, and null is stored as given.
        this._jobDailySchedule = jobDailySchedule;
    } //-- void setJobDailySchedule(net.almevan.frp.config.model.JobDailySchedule) 

    /**
     * Sets the value of field 'jobID'.
     * 
     * @param jobID the value of field 'jobID'.
     */
    public void setJobID(final java.lang.String jobID)
    {
        this._jobID = jobID;
    } //-- void setJobID(java.lang.String) 

    /**
     * Sets the value of field 'jobName'.
     * 
     * @param jobName the value of field 'jobName'.
     */
    public void setJobName(final java.lang.String jobName)
    {
        this._jobName = jobName;
    } //-- void setJobName(java.lang.String) 

    /**
     * Sets the value of field 'maxDownloadRate'.
     * 
     * @param maxDownloadRate the value of field 'maxDownloadRate'.
     */
    public void setMaxDownloadRate(final java.lang.String maxDownloadRate)
    {
        this._maxDownloadRate = maxDownloadRate;
    } //-- void setMaxDownloadRate(java.lang.String) 

    /**
     * Sets the value of field 'maxUploadRate'.
     * 
     * @param maxUploadRate the value of field 'maxUploadRate'.
     */
    public void setMaxUploadRate(final java.lang.String maxUploadRate)
    {
        this._maxUploadRate = maxUploadRate;
    } //-- void setMaxUploadRate(java.lang.String) 

    /**
     * Sets the value of field 'srcPassword'.
     * 
     * @param srcPassword the value of field 'srcPassword'.
     */
    public void setSrcPassword(final java.lang.String srcPassword)
    {
        this._srcPassword = srcPassword;
    } //-- void setSrcPassword(java.lang.String) 

    /**
     * Sets the value of field 'syncType'.
     * 
     * @param syncType the value of field 'syncType'.
     */
    public void setSyncType(final java.lang.String syncType)
    {
        this._syncType = syncType;
    } //-- void setSyncType(java.lang.String) 

    /**
     * Sets the value of field 'useBandwidthThrottling'.
     * 
     * @param useBandwidthThrottling the value of field 'useBandwidthThrottling'.
     */
    public void setUseBandwidthThrottling(final java.lang.String useBandwidthThrottling)
    {
        this._useBandwidthThrottling = useBandwidthThrottling;
    } //-- void setUseBandwidthThrottling(java.lang.String) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static net.almevan.frp.config.model.Job unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Caches the Job Class in jobClass on first use. A race here only repeats the lookup, and
        // it yields the same Class.
        return (net.almevan.frp.config.model.Job) Unmarshaller.unmarshal(
            jobClass == null ? 
                jobClass = loadClass(
                    "net.almevan.frp.config.model.Job") : jobClass, reader);
    } //-- net.almevan.frp.config.model.Job unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        Validator validator = new Validator();
        // A new Validator is created on every call, with no state kept between calls.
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
            // Turns the checked exception into an Error so callers need not declare it. The cause
            // is not attached.
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //-- static Class loadClass(String)

    /**
     * Static, so it is shared across all Job instances and left out of Java serialization.
     */
    static Class jobClass;

}
