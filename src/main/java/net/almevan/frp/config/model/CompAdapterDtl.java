package net.almevan.frp.config.model;

/**
 * Class CompAdapterDtl.
 */

public class CompAdapterDtl implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** The _lan id. */
	private java.lang.String _lanID;

	/** The _computer id. */
	private java.lang.String _computerID;

	/** The _adapter num. */
	private int _adapterNum;

	/** The _has_adapter num. */
	private boolean _has_adapterNum;

	/** The _ IP address. */
	private java.lang.String _IPAddress;

	/** The _port. */
	private int _port;

	/** The _has_port. */
	private boolean _has_port;

	// ----------------/
	// - Constructors -/
	// ----------------/
	/**
	 * Instantiates a new comp adapter dtl.
	 */

	public CompAdapterDtl() {
		super();
	} // -- net.almevan.frp.config.model.CompAdapterDtl()

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method getAdapterNum.
	 * 
	 * @return int
	 */
	public int getAdapterNum() {
		return this._adapterNum;
	} // -- int getAdapterNum()

	/**
	 * Method getComputerID.
	 * 
	 * @return String
	 */
	public java.lang.String getComputerID() {
		// The String fields need no has-flag: they stay null until set.
		return this._computerID;
	} // -- java.lang.String getComputerID()

	/**
	 * Method getIPAddress.
	 * 
	 * @return String
	 */
	public java.lang.String getIPAddress() {
		return this._IPAddress;
	} // -- java.lang.String getIPAddress()

	/**
	 * Method getLanID.
	 * 
	 * @return String
	 */
	public java.lang.String getLanID() {
		return this._lanID;
	} // -- java.lang.String getLanID()

	/**
	 * Method getPort.
	 * 
	 * @return int
	 */
	public int getPort() {
		return this._port;
	} // -- int getPort()

	/**
	 * Method hasAdapterNum.
	 * 
	 * @return boolean
	 */
	public boolean hasAdapterNum() {
		return this._has_adapterNum;
	} // -- boolean hasAdapterNum()

	/**
	 * Method hasPort.
	 * 
	 * @return boolean
	 */
	public boolean hasPort() {
		return this._has_port;
	} // -- boolean hasPort()

	/**
	 * Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		// Reports a validation failure as false instead of throwing; only ValidationException is
		// caught.
		try {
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
		// Castor maps this object to XML; failures surface as MarshalException or
		// ValidationException.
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
	 * Method setAdapterNum.
	 * 
	 * @param adapterNum
	 *            the new adapter num
	 */
	public void setAdapterNum(final int adapterNum) {
		// _adapterNum is a primitive, so the flag set next is the only way to tell an explicit 0
		// from a value never set. No method clears the flag again.
		this._adapterNum = adapterNum;
		this._has_adapterNum = true;
	} // -- void setAdapterNum(int)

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
	 * Method setIPAddress.
	 * 
	 * @param IPAddress
	 *            the new IP address
	 */
	public void setIPAddress(final java.lang.String IPAddress) {
		this._IPAddress = IPAddress;
	} // -- void setIPAddress(java.lang.String)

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
	 * Method setPort.
	 * 
	 * @param port
	 *            the new port
	 */
	public void setPort(final int port) {
		// As with adapterNum, the flag marks the port as explicitly set, even when the port is 0.
		this._port = port;
		this._has_port = true;
	} // -- void setPort(int)

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 *            the reader
	 * @return CompAdapterDtl
	 * @throws org.exolab.castor.xml.MarshalException
	 *             the marshal exception
	 * @throws org.exolab.castor.xml.ValidationException
	 *             the validation exception
	 */
	public static net.almevan.frp.config.model.CompAdapterDtl unmarshal(final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor builds a new CompAdapterDtl from the XML; the cast holds because this class is
		// the requested target.
		return (net.almevan.frp.config.model.CompAdapterDtl) org.exolab.castor.xml.Unmarshaller
				.unmarshal(net.almevan.frp.config.model.CompAdapterDtl.class, reader);
	} // -- net.almevan.frp.config.model.CompAdapterDtl unmarshal(java.io.Reader)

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
