package net.almevan.frp.config.model;

import java.util.ArrayList;

/**
 * Class ComputerMaster.
 */
public class ComputerMaster implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The _lan id. */
	private java.lang.String _lanID;

	/** The _host name. */
	private java.lang.String _hostName;

	/** The _computer id. */
	private java.lang.String _computerID;

	/** The _license. */
	private java.lang.String _license = " ";

	/** The _password protected. */
	private boolean _passwordProtected;

	/** The _has_password protected. */
	private boolean _has_passwordProtected;

	/** The _password. */
	private java.lang.String _password;

	/** The _version. */
	private java.lang.String _version;

	/** The _is manual. */
	private boolean _isManual = false;

	/** The _has_is manual. */
	private boolean _has_isManual;

	/** The _comp adapter dtl list. */
	private ArrayList _compAdapterDtlList;

	/** The _share list. */
	private ArrayList _shareList;

	// ----------------/
	// - Constructors -/
	// ----------------/

	/**
	 * Instantiates a new computer master.
	 */
	public ComputerMaster() {
		super();
		// License starts as a single space rather than null, so getLicense returns " " until it is
		// set.
		this.setLicense(" ");
		// Both lists are created here and never reassigned, so the list methods need no null
		// checks.
		this._compAdapterDtlList = new ArrayList();
		this._shareList = new ArrayList();
	} // -- net.almevan.frp.config.model.ComputerMaster()

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method addCompAdapterDtl.
	 * 
	 * @param vCompAdapterDtl
	 *            the v comp adapter dtl
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void addCompAdapterDtl(final net.almevan.frp.config.model.CompAdapterDtl vCompAdapterDtl)
			throws java.lang.IndexOutOfBoundsException {
		// Duplicates and null are accepted; appending cannot raise the declared
		// IndexOutOfBoundsException.
		this._compAdapterDtlList.add(vCompAdapterDtl);
	} // -- void
		// addCompAdapterDtl(net.almevan.frp.config.model.CompAdapterDtl)

	/**
	 * Method addCompAdapterDtl.
	 * 
	 * @param index
	 *            the index
	 * @param vCompAdapterDtl
	 *            the v comp adapter dtl
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void addCompAdapterDtl(final int index,
			final net.almevan.frp.config.model.CompAdapterDtl vCompAdapterDtl) throws java.lang.IndexOutOfBoundsException {
		// ArrayList throws IndexOutOfBoundsException when index is below 0 or above the size; an
		// index equal to the size appends.
		this._compAdapterDtlList.add(index, vCompAdapterDtl);
	} // -- void
		// addCompAdapterDtl(int,
		// net.almevan.frp.config.model.CompAdapterDtl)

	/**
	 * Method addShare.
	 * 
	 * @param vShare
	 *            the v share
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void addShare(final java.lang.String vShare) throws java.lang.IndexOutOfBoundsException {
		this._shareList.add(vShare);
	} // -- void addShare(java.lang.String)

	/**
	 * Method addShare.
	 * 
	 * @param index
	 *            the index
	 * @param vShare
	 *            the v share
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void addShare(final int index, final java.lang.String vShare) throws java.lang.IndexOutOfBoundsException {
		// Uses the same bounds as the indexed addCompAdapterDtl: 0 to size inclusive.
		this._shareList.add(index, vShare);
	} // -- void addShare(int, java.lang.String)

	/**
	 * Method clearCompAdapterDtl.
	 */
	public void clearCompAdapterDtl() {
		this._compAdapterDtlList.clear();
	} // -- void clearCompAdapterDtl()

	/**
	 * Method clearShare.
	 */
	public void clearShare() {
		this._shareList.clear();
	} // -- void clearShare()

	/**
	 * Method deleteIsManual.
	 */
	public void deleteIsManual() {
		// Only the flag is cleared; _isManual keeps its last value, so getIsManual may still
		// return true.
		this._has_isManual = false;
	} // -- void deleteIsManual()

	/**
	 * Method enumerateCompAdapterDtl.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateCompAdapterDtl() {
		// Backed by the live list's iterator; changing the list while enumerating can fail fast
		// with ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(this._compAdapterDtlList.iterator());
	} // -- java.util.Enumeration enumerateCompAdapterDtl()

	/**
	 * Method enumerateShare.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateShare() {
		return new org.exolab.castor.util.IteratorEnumeration(this._shareList.iterator());
	} // -- java.util.Enumeration enumerateShare()

	/**
	 * Method getCompAdapterDtl.
	 * 
	 * @param index
	 *            the index
	 * @return CompAdapterDtl
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public net.almevan.frp.config.model.CompAdapterDtl getCompAdapterDtl(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index > this._compAdapterDtlList.size()) {
			// Valid indexes are 0 to size minus one; any other index ends in
			// IndexOutOfBoundsException, from this check or from the list.
			throw new IndexOutOfBoundsException();
		}

		return (net.almevan.frp.config.model.CompAdapterDtl) this._compAdapterDtlList.get(index);
	} // -- net.almevan.frp.config.model.CompAdapterDtl
		// getCompAdapterDtl(int)

	/**
	 * Method getCompAdapterDtl. Returns the contents of the collection in an Array.
	 * 
	 * @return this collection as an Array
	 */
	public net.almevan.frp.config.model.CompAdapterDtl[] getCompAdapterDtl() {
		// Returns a new array holding the same CompAdapterDtl references: changing the array
		// leaves the list alone, but changing an element also changes the one held here.
		final int size = this._compAdapterDtlList.size();
		final net.almevan.frp.config.model.CompAdapterDtl[] mArray = new net.almevan.frp.config.model.CompAdapterDtl[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (net.almevan.frp.config.model.CompAdapterDtl) this._compAdapterDtlList.get(index);
		}
		return mArray;
	} // -- net.almevan.frp.config.model.CompAdapterDtl[]
		// getCompAdapterDtl()

	/**
	 * Method getCompAdapterDtlCount.
	 * 
	 * @return int
	 */
	public int getCompAdapterDtlCount() {
		// The count includes duplicate and null entries.
		return this._compAdapterDtlList.size();
	} // -- int getCompAdapterDtlCount()

	/**
	 * Method getComputerID.
	 * 
	 * @return String
	 */
	public java.lang.String getComputerID() {
		return this._computerID;
	} // -- java.lang.String getComputerID()

	/**
	 * Method getHostName.
	 * 
	 * @return String
	 */
	public java.lang.String getHostName() {
		return this._hostName;
	} // -- java.lang.String getHostName()

	/**
	 * Method getIsManual.
	 * 
	 * @return boolean
	 */
	public boolean getIsManual() {
		// Returns false when never set; check hasIsManual to tell a stored false from an absent
		// value.
		return this._isManual;
	} // -- boolean getIsManual()

	/**
	 * Method getLanID.
	 * 
	 * @return String
	 */
	public java.lang.String getLanID() {
		return this._lanID;
	} // -- java.lang.String getLanID()

	/**
	 * Method getLicense. Returns the value of field 'license'.
	 * 
	 * @return the value of field 'License'.
	 */
	public java.lang.String getLicense() {
		// Returns " " rather than null until set; setLicense(null) does store null.
		return this._license;
	} // -- java.lang.String getLicense()

	/**
	 * Method getPassword.
	 * 
	 * @return String
	 */
	public java.lang.String getPassword() {
		return this._password;
	} // -- java.lang.String getPassword()

	/**
	 * Method getPasswordProtected.
	 * 
	 * @return boolean
	 */
	public boolean getPasswordProtected() {
		// Returns false by default; hasPasswordProtected tells whether the value was set.
		return this._passwordProtected;
	} // -- boolean getPasswordProtected()

	/**
	 * Method getShare.
	 * 
	 * @param index
	 *            the index
	 * @return String
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public java.lang.String getShare(final int index) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index > this._shareList.size()) {
			throw new IndexOutOfBoundsException();
		}

		// Valid indexes are 0 to size minus one; any other index ends in
		// IndexOutOfBoundsException.
		return (java.lang.String) this._shareList.get(index);
	} // -- java.lang.String getShare(int)

	/**
	 * Method getShare. Returns the contents of the collection in an Array.
	 * 
	 * @return this collection as an Array
	 */
	public java.lang.String[] getShare() {
		final int size = this._shareList.size();
		// A new array is built on each call; an empty list gives a zero-length array, never null.
		final java.lang.String[] mArray = new java.lang.String[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (java.lang.String) this._shareList.get(index);
		}
		return mArray;
	} // -- java.lang.String[] getShare()

	/**
	 * Method getShareCount.
	 * 
	 * @return int
	 */
	public int getShareCount() {
		// The count includes duplicate and null entries.
		return this._shareList.size();
	} // -- int getShareCount()

	/**
	 * Method getVersion. Returns the value of field 'version'.
	 * 
	 * @return the value of field 'Version'.
	 */
	public java.lang.String getVersion() {
		return this._version;
	} // -- java.lang.String getVersion()

	/**
	 * Method hasIsManual.
	 * 
	 * @return boolean
	 */
	public boolean hasIsManual() {
		return this._has_isManual;
	} // -- boolean hasIsManual()

	/**
	 * Method hasPasswordProtected.
	 * 
	 * @return boolean
	 */
	public boolean hasPasswordProtected() {
		return this._has_passwordProtected;
	} // -- boolean hasPasswordProtected()

	/**
	 * Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		try {
			// Reports a validation failure as false instead of throwing; only ValidationException
			// is caught.
			this.validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method marshal.
	 * 
	 * @param out
	 *            the out
	 * @throws org.exolab.castor.xml.MarshalException
	 *             the marshal exception
	 * @throws org.exolab.castor.xml.ValidationException
	 *             the validation exception
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor maps this object and its nested CompAdapterDtl entries to XML; failures surface
		// as MarshalException or ValidationException.
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	} // -- void marshal(java.io.Writer)

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 *            the handler
	 * @throws java.io.IOException
	 *             the IO exception
	 * @throws org.exolab.castor.xml.MarshalException
	 *             the marshal exception
	 * @throws org.exolab.castor.xml.ValidationException
	 *             the validation exception
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Same as the Writer form, but sends SAX events to the handler; IOException can come from
		// the handler.
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	} // -- void marshal(org.xml.sax.ContentHandler)

	/**
	 * Method removeCompAdapterDtl.
	 * 
	 * @param vCompAdapterDtl
	 *            the v comp adapter dtl
	 * @return boolean
	 */
	public boolean removeCompAdapterDtl(
			final net.almevan.frp.config.model.CompAdapterDtl vCompAdapterDtl) {
		// Only the first match is removed. CompAdapterDtl has no equals of its own, so only the
		// same instance matches.
		final boolean removed = this._compAdapterDtlList.remove(vCompAdapterDtl);
		return removed;
	} // -- boolean
		// removeCompAdapterDtl(net.almevan.frp.config.model.CompAdapterDtl)

	/**
	 * Method removeShare.
	 * 
	 * @param vShare
	 *            the v share
	 * @return boolean
	 */
	public boolean removeShare(final java.lang.String vShare) {
		// Strings compare by content; only the first equal share is removed, and false means none
		// matched.
		final boolean removed = this._shareList.remove(vShare);
		return removed;
	} // -- boolean removeShare(java.lang.String)

	/**
	 * Method setCompAdapterDtl.
	 * 
	 * @param index
	 *            the index
	 * @param vCompAdapterDtl
	 *            the v comp adapter dtl
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void setCompAdapterDtl(final int index,
			final net.almevan.frp.config.model.CompAdapterDtl vCompAdapterDtl) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index > this._compAdapterDtlList.size()) {
			// Valid indexes are 0 to size minus one; set replaces an entry and never grows the
			// list.
			throw new IndexOutOfBoundsException();
		}
		this._compAdapterDtlList.set(index, vCompAdapterDtl);
	} // -- void setCompAdapterDtl(int,
	// net.almevan.frp.config.model.CompAdapterDtl)

	/**
	 * Method setCompAdapterDtl.
	 * 
	 * @param compAdapterDtlArray
	 *            the comp adapter dtl array
	 */
	public void setCompAdapterDtl(final net.almevan.frp.config.model.CompAdapterDtl[] compAdapterDtlArray) {
		// -- copy array
		this._compAdapterDtlList.clear();

		// The list is cleared before copying, so a null array throws NullPointerException and
		// leaves the list empty.
		for (int i = 0; i < compAdapterDtlArray.length; i++) {
			this._compAdapterDtlList.add(compAdapterDtlArray[i]);
		}
	} // -- void
		// setCompAdapterDtl(net.almevan.frp.config.model.CompAdapterDtl[])

	/**
	 * Method setComputerID.
	 * 
	 * @param computerID
	 *            the new computer id
	 */
	public void setComputerID(final java.lang.String computerID) {
		this._computerID = computerID;
	} // -- void setComputerID(java.lang.String)

	/**
	 * Method setHostName.
	 * 
	 * @param hostName
	 *            the new host name
	 */
	public void setHostName(final java.lang.String hostName) {
		this._hostName = hostName;
	} // -- void setHostName(java.lang.String)

	/**
	 * Method setIsManual.
	 * 
	 * @param isManual
	 *            the new checks if is manual
	 */
	public void setIsManual(final boolean isManual) {
		this._isManual = isManual;
		// Setting the value also marks it present for hasIsManual.
		this._has_isManual = true;
	} // -- void setIsManual(boolean)

	/**
	 * Method setLanID.
	 * 
	 * @param lanID
	 *            the new lan id
	 */
	public void setLanID(final java.lang.String lanID) {
		this._lanID = lanID;
	} // -- void setLanID(java.lang.String)

	/**
	 * Method setLicense. Sets the value of field 'license'.
	 * 
	 * @param license
	 *            the value of field 'license'.
	 */
	public void setLicense(final java.lang.String license) {
		this._license = license;
	} // -- void setLicense(java.lang.String)

	/**
	 * Method setPassword.
	 * 
	 * @param password
	 *            the new password
	 */
	public void setPassword(final java.lang.String password) {
		this._password = password;
	} // -- void setPassword(java.lang.String)

	/**
	 * Method setPasswordProtected.
	 * 
	 * @param passwordProtected
	 *            the new password protected
	 */
	public void setPasswordProtected(final boolean passwordProtected) {
		this._passwordProtected = passwordProtected;
		// Setting the value also marks it present for hasPasswordProtected.
		this._has_passwordProtected = true;
	} // -- void setPasswordProtected(boolean)

	/**
	 * Method setShare.
	 * 
	 * @param index
	 *            the index
	 * @param vShare
	 *            the v share
	 * @throws java.lang.IndexOutOfBoundsException
	 *             the index out of bounds exception
	 */
	public void setShare(final int index, final java.lang.String vShare) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index > this._shareList.size()) {
			// Valid indexes are 0 to size minus one; set replaces an entry and never grows the
			// list.
			throw new IndexOutOfBoundsException();
		}
		this._shareList.set(index, vShare);
	} // -- void setShare(int, java.lang.String)

	/**
	 * Method setShare.
	 * 
	 * @param shareArray
	 *            the share array
	 */
	public void setShare(final java.lang.String[] shareArray) {
		// -- copy array
		this._shareList.clear();

		// A null array throws NullPointerException here, after the list is already cleared.
		for (int i = 0; i < shareArray.length; i++) {
			this._shareList.add(shareArray[i]);
		}
	} // -- void setShare(java.lang.String[])

	/**
	 * Method setVersion.
	 * 
	 * @param version
	 *            the new version
	 */
	public void setVersion(final java.lang.String version) {
		this._version = version;
	} // -- void setVersion(java.lang.String)

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 *            the reader
	 * @return ComputerMaster
	 * @throws org.exolab.castor.xml.MarshalException
	 *             the marshal exception
	 * @throws org.exolab.castor.xml.ValidationException
	 *             the validation exception
	 */
	public static net.almevan.frp.config.model.ComputerMaster unmarshal(final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor builds a new ComputerMaster from the XML; the cast holds because this class is
		// the requested target.
		return (net.almevan.frp.config.model.ComputerMaster) org.exolab.castor.xml.Unmarshaller
				.unmarshal(net.almevan.frp.config.model.ComputerMaster.class, reader);
	} // -- net.almevan.frp.config.model.ComputerMaster unmarshal(java.io.Reader)

	/**
	 * Method validate.
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             the validation exception
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator is created per call, so no state carries over between validations.
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} // -- void validate()

}
