package net.almevan.frp.config.model;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Класс DirectoryPair отвечает за хранение настроек
 * синхронизации/дублирования папок.
 */
public class DirectoryPair
implements java.io.Serializable
{


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _connectionID;

    /**
     * Links this pair to its job and connection by id text only. Nothing here checks that they
     * exist or match the owning Job.
     */
    private java.lang.String _jobID;

    private java.lang.String _pairID;

    /**
     * Share and path for each side are separate strings. Nothing in this class combines or
     * validates them.
     */
    private java.lang.String _share1;

    private java.lang.String _path1;

    private java.lang.String _share2;

    private java.lang.String _path2;

    /**
     * Kept as text rather than a boolean. No parsing happens in this class.
     */
    private java.lang.String _withDelete;

    /**
     * The include and exclude lists are each one string, and any splitting is left to callers.
     */
    private java.lang.String _itemsToInclude;

    private java.lang.String _itemsToExclude;


      //----------------/
     //- Constructors -/
    //----------------/

    public DirectoryPair() {
        // There are no collection fields to create, so every field starts as null until set.
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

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
     * Returns the value of field 'itemsToExclude'.
     * 
     * @return the value of field 'ItemsToExclude'.
     */
    public java.lang.String getItemsToExclude()
    {
        return this._itemsToExclude;
    } //-- java.lang.String getItemsToExclude() 

    /**
     * Returns the value of field 'itemsToInclude'.
     * 
     * @return the value of field 'ItemsToInclude'.
     */
    public java.lang.String getItemsToInclude()
    {
        return this._itemsToInclude;
    } //-- java.lang.String getItemsToInclude() 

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
     * Returns the value of field 'pairID'.
     * 
     * @return the value of field 'PairID'.
     */
    public java.lang.String getPairID()
    {
        return this._pairID;
    } //-- java.lang.String getPairID() 

    /**
     * Returns the value of field 'path1'.
     * 
     * @return the value of field 'Path1'.
     */
    public java.lang.String getPath1()
    {
        return this._path1;
    } //-- java.lang.String getPath1() 

    /**
     * Returns the value of field 'path2'.
     * 
     * @return the value of field 'Path2'.
     */
    public java.lang.String getPath2()
    {
        return this._path2;
    } //-- java.lang.String getPath2() 

    /**
     * Returns the value of field 'share1'.
     * 
     * @return the value of field 'Share1'.
     */
    public java.lang.String getShare1()
    {
        return this._share1;
    } //-- java.lang.String getShare1() 

    /**
     * Returns the value of field 'share2'.
     * 
     * @return the value of field 'Share2'.
     */
    public java.lang.String getShare2()
    {
        return this._share2;
    } //-- java.lang.String getShare2() 

    /**
     * Returns the value of field 'withDelete'.
     * 
     * @return the value of field 'WithDelete'.
     */
    public java.lang.String getWithDelete()
    {
        return this._withDelete;
    } //-- java.lang.String getWithDelete() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException becomes false. Other exceptions from validate() propagate to
        // the caller.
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
        // Castor writes every non-null field. Failures surface as the declared MarshalException or
        // ValidationException.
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
     * Sets the value of field 'connectionID'.
     * 
     * @param connectionID the value of field 'connectionID'.
     */
    public void setConnectionID(final java.lang.String connectionID)
    {
        this._connectionID = connectionID;
    } //-- void setConnectionID(java.lang.String) 

    /**
     * Sets the value of field 'itemsToExclude'.
     * 
     * @param itemsToExclude the value of field 'itemsToExclude'.
     */
    public void setItemsToExclude(final java.lang.String itemsToExclude)
    {
        this._itemsToExclude = itemsToExclude;
    } //-- void setItemsToExclude(java.lang.String) 

    /**
     * Sets the value of field 'itemsToInclude'.
     * 
     * @param itemsToInclude the value of field 'itemsToInclude'.
     */
    public void setItemsToInclude(final java.lang.String itemsToInclude)
    {
        this._itemsToInclude = itemsToInclude;
    } //-- void setItemsToInclude(java.lang.String) 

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
     * Sets the value of field 'pairID'.
     * 
     * @param pairID the value of field 'pairID'.
     */
    public void setPairID(final java.lang.String pairID)
    {
        this._pairID = pairID;
    } //-- void setPairID(java.lang.String) 

    /**
     * Sets the value of field 'path1'.
     * 
     * @param path1 the value of field 'path1'.
     */
    public void setPath1(final java.lang.String path1)
    {
        this._path1 = path1;
    } //-- void setPath1(java.lang.String) 

    /**
     * Sets the value of field 'path2'.
     * 
     * @param path2 the value of field 'path2'.
     */
    public void setPath2(final java.lang.String path2)
    {
        this._path2 = path2;
    } //-- void setPath2(java.lang.String) 

    /**
     * Sets the value of field 'share1'.
     * 
     * @param share1 the value of field 'share1'.
     */
    public void setShare1(final java.lang.String share1)
    {
        this._share1 = share1;
    } //-- void setShare1(java.lang.String) 

    /**
     * Sets the value of field 'share2'.
     * 
     * @param share2 the value of field 'share2'.
     */
    public void setShare2(final java.lang.String share2)
    {
        this._share2 = share2;
    } //-- void setShare2(java.lang.String) 

    /**
     * Sets the value of field 'withDelete'.
     * 
     * @param withDelete the value of field 'withDelete'.
     */
    public void setWithDelete(final java.lang.String withDelete)
    {
        this._withDelete = withDelete;
    } //-- void setWithDelete(java.lang.String) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static net.almevan.frp.config.model.DirectoryPair unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Caches the Class in directoryPairClass on first use so later calls skip Class.forName.
        // The check is not synchronized, but a repeated load yields the same Class.
        return (net.almevan.frp.config.model.DirectoryPair) Unmarshaller.unmarshal(
            directoryPairClass == null ? 
                directoryPairClass = loadClass(
                    "net.almevan.frp.config.model.DirectoryPair") : directoryPairClass, reader);
    } //-- net.almevan.frp.config.model.DirectoryPair unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator per call, and nothing is kept between calls.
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
            // Converts the checked exception to an Error. The message is kept, but the original
            // exception is not attached as cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //-- static Class loadClass(String)

    /**
     * Static, so it is shared by all instances and not written by Java serialization.
     */
    static Class directoryPairClass;

}
