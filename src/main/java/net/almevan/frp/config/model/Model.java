package net.almevan.frp.config.model;

import java.util.ArrayList;
import java.util.Enumeration;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * The Model of this DIAFRP instance
 */
public class Model implements java.io.Serializable {
    /**
     * The version
     */
    private String _version;

    /**
     * The sequence of this configuration
     */
    private long _sequence = 0;

    /**
     * keeps track of state for field: _sequence
     */
    private boolean _has_sequence;

    /**
     * The LAN controller for the master host.
     */
    private LanMaster _lanMaster;

    /**
     * The connections
     */
    private ArrayList _connectionList;

    /**
     * The connection list is created here and never replaced, only cleared. lanMaster and version
     * start null. sequence starts at 0 with hasSequence false.
     */
    public Model() {
        super();
        _connectionList = new ArrayList();
    } // -- net.almevan.frp.config.model.Model()

    public void addConnection(final Connection vConnection) throws IndexOutOfBoundsException {
        _connectionList.add(vConnection);
    } // -- void addConnection(Connection)

    public void addConnection(final int index, final Connection vConnection) throws IndexOutOfBoundsException {
        // ArrayList accepts 0 to the size inclusive and throws IndexOutOfBoundsException
        // otherwise.
        _connectionList.add(index, vConnection);
    } // -- void addConnection(int, Connection)

    public void clearConnection() {
        _connectionList.clear();
    } // -- void clearConnection()

    /**
     * Method enumerateConnection.
     * 
     * @return Enumeration
     */
    public Enumeration enumerateConnection() {
        // Walks the live list, not a copy. Changing the list while enumerating can make the
        // iterator throw ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_connectionList.iterator());
    } // -- java.util.Enumeration enumerateConnection()

    /**
     * Method getConnection.Connection
     * 
     * @param index
     * @return Connection
     */
    public Connection getConnection(final int index) throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _connectionList.size()) {
            throw new IndexOutOfBoundsException();
        }

        // The cast holds because entries only enter the list through methods typed to Connection.
        return (Connection) _connectionList.get(index);
    } // -- Connection getConnection(int)

    /**
     * Method getConnection.Returns the contents of the collection
     * in an Array.
     * 
     * @return Connection[]
     */
    public Connection[] getConnection() {
        //-- copy array
        int size = _connectionList.size();
        // A new array is built on each call. The Connection objects in it are shared with this
        // model.
        Connection[] mArray = new Connection[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Connection) _connectionList.get(index);
        }
        return mArray;
    } // -- Connection[] getConnection()

    /**
     * Method getConnectionCount.
     * 
     * @return int
     */
    public int getConnectionCount() {
        return this._connectionList.size();
    } // -- int getConnectionCount()

    /**
     * Returns the value of field 'lanMaster'. The field 'lanMaster' has the following
     * description: The LAN controller for the master host.
     * 
     * @return the value of field 'lanMaster'.
     */
    public LanMaster getLanMaster() {
        return this._lanMaster;
    } // -- LanMaster getLanMaster()

    /**
     * Returns the value of field 'sequence'. The field 'sequence' has the following
     * description: The sequence of this configuration
     * 
     * @return the value of field 'sequence'.
     */
    public long getSequence() {
        // Returns 0 until set. hasSequence tells an unset sequence from an explicit 0.
        return this._sequence;
    } // -- long getSequence()

    /**
     * Returns the value of field 'version'.
     * 
     * @return the value of field 'version'.
     */
    public String getVersion() {
        return this._version;
    } // -- java.lang.String getVersion()

    /**
     * Method hasSequence.
     * 
     * @return boolean
     */
    public boolean hasSequence() {
        return this._has_sequence;
    } // -- boolean hasSequence()

    /**
     * Method isValid.
     * 
     * @return boolean
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } // -- boolean isValid()

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    } // -- void marshal(java.io.Writer)

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    } // -- void marshal(org.xml.sax.ContentHandler)

    /**
     * @param vConnection
     * @return true if the object was removed from the collection.
     */
    public boolean removeConnection(final Connection vConnection) {
        // Matches by equals and removes only the first match. Duplicates stay.
        final boolean removed = _connectionList.remove(vConnection);
        return removed;
    } // -- boolean removeConnection(Connection)

    public void setConnection(final int index, final Connection vConnection) throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _connectionList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _connectionList.set(index, vConnection);
    } // -- void setConnection(int, Connection)

    public void setConnection(final Connection[] connectionArray) {
        //-- copy array
        _connectionList.clear();

        // The list is already cleared when the array is read, so a null array throws
        // NullPointerException and leaves no connections.
        for (int i = 0; i < connectionArray.length; i++) {
            _connectionList.add(connectionArray[i]);
        }
    } // -- void setConnection(Connection[])

    /**
     * Sets the value of field 'lanMaster'. The field 'lanMaster' has the following
     * description: The LAN controller for the master host.
     * 
     * @param lanMaster
     *        the value of field 'lanMaster'.
     */
    public void setLanMaster(final LanMaster lanMaster) {
        this._lanMaster = lanMaster;
    } // -- void setLanMaster(LanMaster)

    /**
     * Sets the value of field 'sequence'. The field 'sequence' has the following
     * description: The sequence of this configuration
     * 
     * @param sequence
     *        the value of field 'sequence'.
     */
    public void setSequence(final long sequence) {
        this._sequence = sequence;
        // The flag is set even for 0, so any saved sequence counts as given.
        this._has_sequence = true;
    } // -- void setSequence(long)

    /**
     * Sets the value of field 'version'.
     * 
     * @param version
     *        the value of field 'version'.
     */
    public void setVersion(final String version) {
        this._version = version;
    } // -- void setVersion(java.lang.String)

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return Model
     */
    public static Model unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // The Class is looked up once by name and cached in modelClass. The cache is
        // unsynchronized, but every lookup yields the same Class.
        return (Model) Unmarshaller.unmarshal(modelClass == null
                ? (modelClass = class$("net.almevan.frp.config.model.Model")) : modelClass, reader);
    } // -- Model unmarshal(java.io.Reader)

    /**
     * Method validate.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        final Validator validator = new Validator();
        validator.validate(this);
    } // -- void validate()

    static Class class$(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Becomes an Error, which callers catching Exception do not intercept.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class modelClass;

} // -- net/almevan/frp/config/model/Model.java
