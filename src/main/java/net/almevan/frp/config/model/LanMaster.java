package net.almevan.frp.config.model;

import java.util.ArrayList;
import java.util.Enumeration;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * The LAN controller for the master host.
 */
public class LanMaster implements java.io.Serializable {

    /**
     * The LAN identifier
     */
    private String _lanID;

    /**
     * The LAN name
     */
    private String _lanName;

    /**
     * The console hostname
     */
    private String _consoleHostName;

    /**
     * The email from
     */
    private String _emailFrom;

    /**
     * The email to
     */
    private String _emailTo;

    /**
     * The email subject
     */
    private String _emailSubject;

    /**
     * The email smpt sever
     */
    private String _emailSMTP;

    /**
     * Use SMTP Authentication
     */
    private boolean _emailAuthEnabled;

    /**
     * keeps track of state for field: _emailAuthEnabled
     */
    private boolean _has_emailAuthEnabled;

    /**
     * The email username
     */
    private String _emailUsername;

    /**
     * The email password
     */
    private String _emailPassword;

    /**
     * The log
     */
    private String _log;

    /**
     * The shared license secret
     */
    private String _license;

    /**
     * The grace period
     */
    private int _grace;

    /**
     * keeps track of state for field: _grace
     */
    private boolean _has_grace;

    /**
     * Alternative serial
     */
    private String _altSerial;

    /**
     * The computer masters
     */
    private ArrayList _computerMasterList;

    /**
     * SMTP Alert: FROM
     */
    private String _alertFromEmailAddr;

    /**
     * SMTP Alert: TO
     */
    private String _alertToEmailAddr;

    /**
     * SMTP Alert: SUBJECT
     */
    private String _alertEmailSubj;

    /**
     * SMTP Alert: SERVER
     */
    private String _alertEmailServer;

    /**
     * SMTP Alert: LEVEL
     */
    private String _alertEmailLevel;

    /**
     * SMTP Alert: FREQ
     */
    private String _alertEmailFreq;

    /**
     * SMTP uses SSL
     */
    private boolean _sslEnabled;

    /**
     * keeps track of state for field: _sslEnabled
     */
    private boolean _has_sslEnabled;

    /**
     * SMTP port, default 25
     */
    private int _smtpPort = 25;

    /**
     * keeps track of state for field: _smtpPort
     */
    private boolean _has_smtpPort;

    /**
     * The list is created here and never replaced, only cleared, so the ComputerMaster methods
     * never see a null list. All presence flags start false, so a new instance reports no grace,
     * port, SSL or auth setting, although getSmtpPort already returns 25.
     */
    public LanMaster() {
        super();
        _computerMasterList = new ArrayList();
    } // -- net.almevan.frp.config.model.LanMaster()

    /**
     * Appends at the end. Null and duplicate entries are kept as given.
     */
    public void addComputerMaster(final ComputerMaster vComputerMaster) throws IndexOutOfBoundsException {
        _computerMasterList.add(vComputerMaster);
    } // -- void addComputerMaster(ComputerMaster)

    /**
     * Inserts before the entry now at index and shifts the rest up. ArrayList accepts 0 to the
     * size inclusive and throws IndexOutOfBoundsException otherwise. For example, with 3 entries
     * index 3 appends and index 4 throws.
     */
    public void addComputerMaster(final int index, final ComputerMaster vComputerMaster)
            throws IndexOutOfBoundsException {
        _computerMasterList.add(index, vComputerMaster);
    } // -- void addComputerMaster(int, ComputerMaster)

    public void clearComputerMaster() {
        _computerMasterList.clear();
    } // -- void clearComputerMaster()

    /**
     * Clears only the presence flag. getEmailAuthEnabled still returns the last value set.
     */
    public void deleteEmailAuthEnabled() {
        this._has_emailAuthEnabled = false;
    } // -- void deleteEmailAuthEnabled()

    /**
     * Clears only the presence flag. getGrace still returns the last value set, or 0 if none was
     * set.
     */
    public void deleteGrace() {
        this._has_grace = false;
    } // -- void deleteGrace()

    /**
     * Clears only the presence flag. getSmtpPort still returns the last port set, or 25 if none
     * was set.
     */
    public void deleteSmtpPort() {
        this._has_smtpPort = false;
    } // -- void deleteSmtpPort()

    /**
     * Clears only the presence flag. getSslEnabled still returns the last value set.
     */
    public void deleteSslEnabled() {
        this._has_sslEnabled = false;
    } // -- void deleteSslEnabled()

    /**
     * Method enumerateComputerMaster.
     * 
     * @return Enumeration
     */
    public Enumeration enumerateComputerMaster() {
        // Walks the live list through its iterator, not a copy. Adding or removing entries while
        // enumerating can make the ArrayList iterator throw ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_computerMasterList.iterator());
    } // -- java.util.Enumeration enumerateComputerMaster()

    /**
     * Returns the value of field 'alertEmailFreq'.
     * 
     * @return the value of field 'alertEmailFreq'.
     */
    public String getAlertEmailFreq() {
        return this._alertEmailFreq;
    } // -- java.lang.String getAlertEmailFreq()

    /**
     * Returns the value of field 'alertEmailLevel'.
     * 
     * @return the value of field 'alertEmailLevel'.
     */
    public String getAlertEmailLevel() {
        return this._alertEmailLevel;
    } // -- java.lang.String getAlertEmailLevel()

    /**
     * Returns the value of field 'alertEmailServer'.
     * 
     * @return the value of field 'alertEmailServer'.
     */
    public String getAlertEmailServer() {
        return this._alertEmailServer;
    } // -- java.lang.String getAlertEmailServer()

    /**
     * Returns the value of field 'alertEmailSubj'.
     * 
     * @return the value of field 'alertEmailSubj'.
     */
    public String getAlertEmailSubj() {
        return this._alertEmailSubj;
    } // -- java.lang.String getAlertEmailSubj()

    /**
     * Returns the value of field 'alertFromEmailAddr'.
     * 
     * @return the value of field 'alertFromEmailAddr'.
     */
    public String getAlertFromEmailAddr() {
        return this._alertFromEmailAddr;
    } // -- java.lang.String getAlertFromEmailAddr()

    /**
     * Returns the value of field 'alertToEmailAddr'.
     * 
     * @return the value of field 'alertToEmailAddr'.
     */
    public String getAlertToEmailAddr() {
        return this._alertToEmailAddr;
    } // -- java.lang.String getAlertToEmailAddr()

    /**
     * Returns the value of field 'altSerial'.
     * 
     * @return the value of field 'altSerial'.
     */
    public String getAltSerial() {
        return this._altSerial;
    } // -- java.lang.String getAltSerial()

    /**
     * Method getComputerMaster.ComputerMaster
     * 
     * @param index
     * @return ComputerMaster
     */
    public ComputerMaster getComputerMaster(final int index) throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _computerMasterList.size()) {
            throw new IndexOutOfBoundsException();
        }

        // The cast holds because entries only enter the list through methods typed to
        // ComputerMaster. A null entry comes back as null.
        return (ComputerMaster) _computerMasterList.get(index);
    } // -- ComputerMaster getComputerMaster(int)

    /**
     * Method getComputerMaster.Returns the contents of the collection in an Array.
     * 
     * @return ComputerMaster[]
     */
    public ComputerMaster[] getComputerMaster() {
        //-- copy array
        int size = _computerMasterList.size();
        // A new array is built on each call, so reordering it leaves the list unchanged. The
        // ComputerMaster objects in it are the same ones this instance holds.
        ComputerMaster[] mArray = new ComputerMaster[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (ComputerMaster) _computerMasterList.get(index);
        }
        return mArray;
    } // -- ComputerMaster[] getComputerMaster()

    /**
     * Method getComputerMasterCount.
     * 
     * @return int
     */
    public int getComputerMasterCount() {
        return this._computerMasterList.size();
    } // -- int getComputerMasterCount()

    /**
     * Returns the value of field 'consoleHostName'.
     * 
     * @return the value of field 'consoleHostName'.
     */
    public String getConsoleHostName() {
        return this._consoleHostName;
    } // -- java.lang.String getConsoleHostName()

    /**
     * Returns the value of field 'emailAuthEnabled'. The field
     * 'emailAuthEnabled' has the following description: Use SMTP
     * Authentication
     * 
     * @return the value of field 'emailAuthEnabled'.
     */
    public boolean getEmailAuthEnabled() {
        // False here can mean either explicitly disabled or never set. hasEmailAuthEnabled tells
        // the two apart.
        return this._emailAuthEnabled;
    } // -- boolean getEmailAuthEnabled()

    /**
     * Returns the value of field 'emailFrom'.
     * 
     * @return the value of field 'emailFrom'.
     */
    public String getEmailFrom() {
        return this._emailFrom;
    } // -- java.lang.String getEmailFrom()

    /**
     * Returns the value of field 'emailPassword'.
     * 
     * @return the value of field 'emailPassword'.
     */
    public String getEmailPassword() {
        return this._emailPassword;
    } // -- java.lang.String getEmailPassword()

    /**
     * Returns the value of field 'emailSMTP'.
     * 
     * @return the value of field 'emailSMTP'.
     */
    public String getEmailSMTP() {
        return this._emailSMTP;
    } // -- java.lang.String getEmailSMTP()

    /**
     * Returns the value of field 'emailSubject'.
     * 
     * @return the value of field 'emailSubject'.
     */
    public String getEmailSubject() {
        return this._emailSubject;
    } // -- java.lang.String getEmailSubject()

    /**
     * Returns the value of field 'emailTo'.
     * 
     * @return the value of field 'emailTo'.
     */
    public String getEmailTo() {
        return this._emailTo;
    } // -- java.lang.String getEmailTo()

    /**
     * Returns the value of field 'emailUsername'.
     * 
     * @return the value of field 'emailUsername'.
     */
    public String getEmailUsername() {
        return this._emailUsername;
    } // -- java.lang.String getEmailUsername()

    /**
     * Returns the value of field 'grace'.
     * 
     * @return the value of field 'grace'.
     */
    public int getGrace() {
        // Returns 0 when never set. hasGrace tells an unset grace from an explicit 0.
        return this._grace;
    } // -- int getGrace()

    /**
     * Returns the value of field 'lanID'. The field 'lanID' has the following
     * description: The LAN identifier
     * 
     * @return the value of field 'lanID'.
     */
    public String getLanID() {
        return this._lanID;
    } // -- java.lang.String getLanID()

    /**
     * Returns the value of field 'lanName'. The field 'lanName' has the following
     * description: The LAN name
     * 
     * @return the value of field 'lanName'.
     */
    public String getLanName() {
        return this._lanName;
    } // -- java.lang.String getLanName()

    /**
     * Returns the value of field 'license'. The field 'license' has the following
     * description: The shared license secret
     * 
     * @return the value of field 'license'.
     */
    public String getLicense() {
        return this._license;
    } // -- java.lang.String getLicense()

    /**
     * Returns the value of field 'log'. The field 'log' has the following description:
     * The log
     * 
     * @return the value of field 'log'.
     */
    public String getLog() {
        return this._log;
    } // -- java.lang.String getLog()

    /**
     * Returns the value of field 'smtpPort'. The field 'smtpPort' has the following
     * description: SMTP port, default 25
     * 
     * @return the value of field 'smtpPort'.
     */
    public int getSmtpPort() {
        // Returns 25 until set, even while hasSmtpPort is false.
        return this._smtpPort;
    } // -- int getSmtpPort()

    /**
     * Returns the value of field 'sslEnabled'. The field 'sslEnabled' has the
     * following description: SMTP uses SSL
     * 
     * @return the value of field 'sslEnabled'.
     */
    public boolean getSslEnabled() {
        // False here can mean either explicitly disabled or never set. hasSslEnabled tells the two
        // apart.
        return this._sslEnabled;
    } // -- boolean getSslEnabled()

    /**
     * Method hasEmailAuthEnabled.
     * 
     * @return boolean
     */
    public boolean hasEmailAuthEnabled() {
        // True only after setEmailAuthEnabled and until deleteEmailAuthEnabled. It tracks whether
        // a value was given, not the value itself.
        return this._has_emailAuthEnabled;
    } // -- boolean hasEmailAuthEnabled()

    /**
     * Method hasGrace.
     * 
     * @return boolean
     */
    public boolean hasGrace() {
        return this._has_grace;
    } // -- boolean hasGrace()

    /**
     * Method hasSmtpPort.
     * 
     * @return boolean
     */
    public boolean hasSmtpPort() {
        return this._has_smtpPort;
    } // -- boolean hasSmtpPort()

    /**
     * Method hasSslEnabled.
     * 
     * @return boolean
     */
    public boolean hasSslEnabled() {
        return this._has_sslEnabled;
    } // -- boolean hasSslEnabled()

    /**
     * Method isValid.
     * 
     * @return boolean
     */
    public boolean isValid() {
        try {
            // Only a ValidationException turns into false. Any other exception raised during
            // validation reaches the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // The reason for the failure is dropped here. Call validate directly to get the
            // ValidationException and its message.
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
        // Declared to throw ValidationException as well as MarshalException, so writing an invalid
        // instance can fail here.
        Marshaller.marshal(this, out);
    } // -- void marshal(java.io.Writer)

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Sends the content as SAX events to handler instead of writing text.
        Marshaller.marshal(this, handler);
    } // -- void marshal(org.xml.sax.ContentHandler)

    /**
     * @param vComputerMaster
     * @return true if the object was removed from the collection.
     */
    public boolean removeComputerMaster(final ComputerMaster vComputerMaster) {
        // ArrayList.remove matches by equals and removes only the first match. A duplicate stays
        // in the list, and false means nothing matched.
        final boolean removed = _computerMasterList.remove(vComputerMaster);
        return removed;
    } // -- boolean removeComputerMaster(ComputerMaster)

    /**
     * Sets the value of field 'alertEmailFreq'.
     * 
     * @param alertEmailFreq
     *        the value of field 'alertEmailFreq'.
     */
    public void setAlertEmailFreq(final String alertEmailFreq) {
        this._alertEmailFreq = alertEmailFreq;
    } // -- void setAlertEmailFreq(java.lang.String)

    /**
     * Sets the value of field 'alertEmailLevel'.
     * 
     * @param alertEmailLevel
     *        the value of field 'alertEmailLevel'.
     */
    public void setAlertEmailLevel(final String alertEmailLevel) {
        this._alertEmailLevel = alertEmailLevel;
    } // -- void setAlertEmailLevel(java.lang.String)

    /**
     * Sets the value of field 'alertEmailServer'.
     * 
     * @param alertEmailServer
     *        the value of field 'alertEmailServer'.
     */
    public void setAlertEmailServer(final String alertEmailServer) {
        this._alertEmailServer = alertEmailServer;
    } // -- void setAlertEmailServer(java.lang.String)

    /**
     * Sets the value of field 'alertEmailSubj'.
     * 
     * @param alertEmailSubj
     *        the value of field 'alertEmailSubj'.
     */
    public void setAlertEmailSubj(final String alertEmailSubj) {
        this._alertEmailSubj = alertEmailSubj;
    } // -- void setAlertEmailSubj(java.lang.String)

    /**
     * Sets the value of field 'alertFromEmailAddr'.
     * 
     * @param alertFromEmailAddr
     *        the value of field 'alertFromEmailAddr'.
     */
    public void setAlertFromEmailAddr(final String alertFromEmailAddr) {
        this._alertFromEmailAddr = alertFromEmailAddr;
    } // -- void setAlertFromEmailAddr(java.lang.String)

    /**
     * Sets the value of field 'alertToEmailAddr'.
     * 
     * @param alertToEmailAddr
     *        the value of field 'alertToEmailAddr'.
     */
    public void setAlertToEmailAddr(final String alertToEmailAddr) {
        this._alertToEmailAddr = alertToEmailAddr;
    } // -- void setAlertToEmailAddr(java.lang.String)

    /**
     * Sets the value of field 'altSerial'.
     * 
     * @param altSerial
     *        the value of field 'altSerial'.
     */
    public void setAltSerial(final String altSerial) {
        this._altSerial = altSerial;
    } // -- void setAltSerial(java.lang.String)

    public void setComputerMaster(final int index, final ComputerMaster vComputerMaster)
            throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _computerMasterList.size()) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces the entry in place without shifting the others, so the list size never changes
        // here.
        _computerMasterList.set(index, vComputerMaster);
    } // -- void setComputerMaster(int, ComputerMaster)

    /**
     * The list is cleared before the array is read. A null array therefore throws
     * NullPointerException after the old entries are already gone. Entries are copied by
     * reference, so later changes to the array do not reach the list.
     */
    public void setComputerMaster(final ComputerMaster[] computerMasterArray) {
        //-- copy array
        _computerMasterList.clear();

        for (int i = 0; i < computerMasterArray.length; i++) {
            _computerMasterList.add(computerMasterArray[i]);
        }
    } // -- void setComputerMaster(ComputerMaster[])

    /**
     * Sets the value of field 'consoleHostName'.
     * 
     * @param consoleHostName
     *        the value of field 'consoleHostName'.
     */
    public void setConsoleHostName(final String consoleHostName) {
        this._consoleHostName = consoleHostName;
    } // -- void setConsoleHostName(java.lang.String)

    /**
     * Sets the value of field 'emailAuthEnabled'. The field
     * 'emailAuthEnabled' has the following description: Use SMTP
     * Authentication
     * 
     * @param emailAuthEnabled
     *        the value of field 'emailAuthEnabled'.
     */
    public void setEmailAuthEnabled(final boolean emailAuthEnabled) {
        this._emailAuthEnabled = emailAuthEnabled;
        // Only this flag makes the value count as given. hasEmailAuthEnabled reads the flag, not
        // the value.
        this._has_emailAuthEnabled = true;
    } // -- void setEmailAuthEnabled(boolean)

    /**
     * Sets the value of field 'emailFrom'.
     * 
     * @param emailFrom
     *        the value of field 'emailFrom'.
     */
    public void setEmailFrom(final String emailFrom) {
        this._emailFrom = emailFrom;
    } // -- void setEmailFrom(java.lang.String)

    /**
     * Sets the value of field 'emailPassword'.
     * 
     * @param emailPassword
     *        the value of field 'emailPassword'.
     */
    public void setEmailPassword(final String emailPassword) {
        this._emailPassword = emailPassword;
    } // -- void setEmailPassword(java.lang.String)

    /**
     * Sets the value of field 'emailSMTP'.
     * 
     * @param emailSMTP
     *        the value of field 'emailSMTP'.
     */
    public void setEmailSMTP(final String emailSMTP) {
        this._emailSMTP = emailSMTP;
    } // -- void setEmailSMTP(java.lang.String)

    /**
     * Sets the value of field 'emailSubject'.
     * 
     * @param emailSubject
     *        the value of field 'emailSubject'.
     */
    public void setEmailSubject(final String emailSubject) {
        this._emailSubject = emailSubject;
    } // -- void setEmailSubject(java.lang.String)

    /**
     * Sets the value of field 'emailTo'.
     * 
     * @param emailTo
     *        the value of field 'emailTo'.
     */
    public void setEmailTo(final String emailTo) {
        this._emailTo = emailTo;
    } // -- void setEmailTo(java.lang.String)

    /**
     * Sets the value of field 'emailUsername'.
     * 
     * @param emailUsername
     *        the value of field 'emailUsername'.
     */
    public void setEmailUsername(final String emailUsername) {
        this._emailUsername = emailUsername;
    } // -- void setEmailUsername(java.lang.String)

    /**
     * Sets the value of field 'grace'.
     * 
     * @param grace
     *        the value of field 'grace'.
     */
    public void setGrace(final int grace) {
        this._grace = grace;
        // The flag is set even for 0, so an explicit 0 is told apart from an unset grace.
        this._has_grace = true;
    } // -- void setGrace(int)

    /**
     * Sets the value of field 'lanID'. The field 'lanID' has the following description:
     * The LAN identifier
     * 
     * @param lanID
     *        the value of field 'lanID'.
     */
    public void setLanID(final String lanID) {
        this._lanID = lanID;
    } // -- void setLanID(java.lang.String)

    /**
     * Sets the value of field 'lanName'. The field 'lanName' has the following
     * description: The LAN name
     * 
     * @param lanName
     *        the value of field 'lanName'.
     */
    public void setLanName(final String lanName) {
        this._lanName = lanName;
    } // -- void setLanName(java.lang.String)

    /**
     * Sets the value of field 'license'. The field 'license' has the following
     * description: The shared license secret
     * 
     * @param license
     *        the value of field 'license'.
     */
    public void setLicense(final String license) {
        this._license = license;
    } // -- void setLicense(java.lang.String)

    /**
     * Sets the value of field 'log'. The field 'log' has the following description:
     * The log
     * 
     * @param log
     *        the value of field 'log'.
     */
    public void setLog(final String log) {
        this._log = log;
    } // -- void setLog(java.lang.String)

    /**
     * Sets the value of field 'smtpPort'. The field 'smtpPort' has the following
     * description: SMTP port, default 25
     * 
     * @param smtpPort
     *        the value of field 'smtpPort'.
     */
    public void setSmtpPort(final int smtpPort) {
        this._smtpPort = smtpPort;
        // The port is marked as given even when it equals the default 25. This lets hasSmtpPort
        // tell an explicit 25 from an unset port.
        this._has_smtpPort = true;
    } // -- void setSmtpPort(int)

    /**
     * Sets the value of field 'sslEnabled'. The field 'sslEnabled' has the following
     * description: SMTP uses SSL
     * 
     * @param sslEnabled
     *        the value of field 'sslEnabled'.
     */
    public void setSslEnabled(final boolean sslEnabled) {
        this._sslEnabled = sslEnabled;
        // The flag is set even for false, so an explicit false is told apart from an unset value.
        this._has_sslEnabled = true;
    } // -- void setSslEnabled(boolean)

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return LanMaster
     */
    public static LanMaster unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // The Class is looked up by name once and cached in lanMasterClass. The cache is not
        // synchronized, so concurrent first calls may each look it up. Both get the same Class.
        return (LanMaster) Unmarshaller.unmarshal(lanMasterClass == null
                ? (lanMasterClass = class$("net.almevan.frp.config.model.LanMaster")) : lanMasterClass, reader);
    } // -- LanMaster unmarshal(java.io.Reader)

    /**
     * Method validate.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made on each call; nothing is kept between validations.
        final Validator validator = new Validator();
        validator.validate(this);
    } // -- void validate()

    static Class class$(final String className) {
        try {
            // Turns ClassNotFoundException into NoClassDefFoundError. That is an Error, so callers
            // catching Exception do not intercept it.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Null until the first unmarshal call fills it.
     */
    static Class lanMasterClass;

} // -- net/almevan/frp/config/model/LanMaster.java
