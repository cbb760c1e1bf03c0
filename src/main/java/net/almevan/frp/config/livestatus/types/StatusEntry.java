package net.almevan.frp.config.livestatus.types;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class StatusEntry.
 * 
 */
public class StatusEntry implements java.io.Serializable {

	//--------------/
	//- Attributes -/
	//--------------/

    private java.lang.String _lanID;

    /**
     * String fields have no presence flag; null means unset.
     */
    private java.lang.String _computerID;

    /**
     * LiveStatusFactory compares this ignoring case. An entry with a null job ID makes
     * getEntriesForJob and removeEntriesForJob throw NullPointerException.
     */
    private java.lang.String _jobID;

    /**
     * Stored as text. LiveStatusCollector reads it with Long.decode as epoch milliseconds, so it
     * must hold such a number or the cleanup thread stops.
     */
    private java.lang.String _time;

    private java.lang.String _message;

    /**
     * Number of files transferred
     */
    private int _transferredFiles = 0;

    /**
     * keeps track of state for field: _transferredFiles
     */
    private boolean _has_transferredFiles;

    /**
     * Number of directories transferred
     */
    private int _directories = 0;

    /**
     * keeps track of state for field: _directories
     */
    private boolean _has_directories;

    /**
     * Amount of data transferred
     */
    private long _dataAmount = 0;

    /**
     * keeps track of state for field: _dataAmount
     */
    private boolean _has_dataAmount;

    /**
     * Number of files deleted
     */
    private int _deletedFiles = 0;

    /**
     * keeps track of state for field: _deletedFiles
     */
    private boolean _has_deletedFiles;

      //----------------/
     //- Constructors -/
    //----------------/

	public StatusEntry() {
        super();
    }

      //-----------/
     //- Methods -/
    //-----------/

	/**
     * Method deleteDataAmount.
     */
    public void deleteDataAmount() {
        // Clears only the flag. The old value stays, and getDataAmount still returns it.
        this._has_dataAmount= false;
    }

    /**
     * Method deleteDeletedFiles.
     */
    public void deleteDeletedFiles() {
        // Clears the flag only; getDeletedFiles keeps returning the last value.
        this._has_deletedFiles= false;
    }

    /**
     * Method deleteDirectories.
     */
    public void deleteDirectories() {
        // Clears the flag only; getDirectories keeps returning the last value.
        this._has_directories= false;
    }

    /**
     * Method deleteTransferredFiles.
     */
    public void deleteTransferredFiles() {
        // Clears the flag only; getTransferredFiles keeps returning the last value.
        this._has_transferredFiles= false;
    }

    /**
     * Returns the value of field 'computerID'.
     * 
     * @return the value of field 'ComputerID'.
     */
    public java.lang.String getComputerID() {
        return this._computerID;
    }

    /**
     * Returns the value of field 'dataAmount'. The field
     * 'dataAmount' has the following description: Amount of data
     * transferred
     * 
     * @return the value of field 'DataAmount'.
     */
    public long getDataAmount() {
        // Returns 0 when never set; use hasDataAmount to tell unset from a real zero.
        return this._dataAmount;
    }

    /**
     * Returns the value of field 'deletedFiles'. The field
     * 'deletedFiles' has the following description: Number of
     * files deleted
     * 
     * @return the value of field 'DeletedFiles'.
     */
    public int getDeletedFiles() {
        // Returns 0 when never set; hasDeletedFiles tells the two apart.
        return this._deletedFiles;
    }

    /**
     * Returns the value of field 'directories'. The field
     * 'directories' has the following description: Number of
     * directories transferred
     * 
     * @return the value of field 'Directories'.
     */
    public int getDirectories() {
        // Returns 0 when never set; hasDirectories tells the two apart.
        return this._directories;
    }

    /**
     * Returns the value of field 'jobID'.
     * 
     * @return the value of field 'JobID'.
     */
    public java.lang.String getJobID() {
        return this._jobID;
    }

    /**
     * Returns the value of field 'lanID'.
     * 
     * @return the value of field 'LanID'.
     */
    public java.lang.String getLanID() {
        return this._lanID;
    }

    /**
     * Returns the value of field 'message'.
     * 
     * @return the value of field 'Message'.
     */
    public java.lang.String getMessage() {
        return this._message;
    }

    /**
     * Returns the value of field 'time'.
     * 
     * @return the value of field 'Time'.
     */
    public java.lang.String getTime() {
        return this._time;
    }

    /**
     * Returns the value of field 'transferredFiles'. The field
     * 'transferredFiles' has the following description: Number of
     * files transferred
     * 
     * @return the value of field 'TransferredFiles'.
     */
    public int getTransferredFiles() {
        // Returns 0 when never set; hasTransferredFiles tells the two apart.
        return this._transferredFiles;
    }

    /**
     * Method hasDataAmount.
     * 
     * @return true if the DataAmount field has been set
     */
    public boolean hasDataAmount() {
        // False on a new entry and after deleteDataAmount. True after any setDataAmount, even with
        // 0.
        return this._has_dataAmount;
    }

    /**
     * Method hasDeletedFiles.
     * 
     * @return true if the DeletedFiles field has been set
     */
    public boolean hasDeletedFiles() {
        return this._has_deletedFiles;
    }

    /**
     * Method hasDirectories.
     * 
     * @return true if the Directories field has been set
     */
    public boolean hasDirectories() {
        return this._has_directories;
    }

    /**
     * Method hasTransferredFiles.
     * 
     * @return true if the TransferredFiles field has been set
     */
    public boolean hasTransferredFiles() {
        return this._has_transferredFiles;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Turns a validation failure into false instead of an exception.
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
        // Castor validates this entry before writing it.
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
     * Sets the value of field 'computerID'.
     * 
     * @param computerID the value of field 'computerID'.
     */
    public void setComputerID(final java.lang.String computerID) {
        this._computerID = computerID;
    }

    /**
     * Sets the value of field 'dataAmount'. The field 'dataAmount'
     * has the following description: Amount of data transferred
     * 
     * @param dataAmount the value of field 'dataAmount'.
     */
    public void setDataAmount(final long dataAmount) {
        this._dataAmount = dataAmount;
        // Setting a value, including 0, also marks the field as present.
        this._has_dataAmount = true;
    }

    /**
     * Sets the value of field 'deletedFiles'. The field
     * 'deletedFiles' has the following description: Number of
     * files deleted
     * 
     * @param deletedFiles the value of field 'deletedFiles'.
     */
    public void setDeletedFiles(final int deletedFiles) {
        this._deletedFiles = deletedFiles;
        // Marks the field present even when the count is 0.
        this._has_deletedFiles = true;
    }

    /**
     * Sets the value of field 'directories'. The field
     * 'directories' has the following description: Number of
     * directories transferred
     * 
     * @param directories the value of field 'directories'.
     */
    public void setDirectories(final int directories) {
        this._directories = directories;
        // Marks the field present even when the count is 0.
        this._has_directories = true;
    }

    /**
     * Sets the value of field 'jobID'.
     * 
     * @param jobID the value of field 'jobID'.
     */
    public void setJobID(final java.lang.String jobID) {
        this._jobID = jobID;
    }

    /**
     * Sets the value of field 'lanID'.
     * 
     * @param lanID the value of field 'lanID'.
     */
    public void setLanID(final java.lang.String lanID) {
        this._lanID = lanID;
    }

    /**
     * Sets the value of field 'message'.
     * 
     * @param message the value of field 'message'.
     */
    public void setMessage(final java.lang.String message) {
        this._message = message;
    }

    /**
     * Sets the value of field 'time'.
     * 
     * @param time the value of field 'time'.
     */
    public void setTime(final java.lang.String time) {
        // No format check is done here; the text is parsed later by LiveStatusCollector.
        this._time = time;
    }

    /**
     * Sets the value of field 'transferredFiles'. The field
     * 'transferredFiles' has the following description: Number of
     * files transferred
     * 
     * @param transferredFiles the value of field
     * 'transferredFiles'.
     */
    public void setTransferredFiles(final int transferredFiles) {
        this._transferredFiles = transferredFiles;
        // Marks the field present even when the count is 0.
        this._has_transferredFiles = true;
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
     * net.almevan.frp.config.livestatus.types.StatusEntry
     */
    public static net.almevan.frp.config.livestatus.types.StatusEntry unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Reads a single StatusEntry document, not a StatusEntries list.
        return (net.almevan.frp.config.livestatus.types.StatusEntry) Unmarshaller.unmarshal(net.almevan.frp.config.livestatus.types.StatusEntry.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        Validator validator = new Validator();
        // Castor looks up the StatusEntry class descriptor to decide what is valid.
        validator.validate(this);
    }

}
