/*
 * Serializable record of one log entry, holding job ID, computer ID, date and log file name as
 * strings plus an EventSet. It converts itself to and from XML with Castor: marshal writes this
 * object to a Writer or a SAX ContentHandler, unmarshal builds a new instance from a Reader, and
 * validate runs Castor's Validator over the current field values.
 */
package net.almevan.frp.config.multicast.receiver.log.types;

import net.almevan.frp.config.log.EventSet;

public class Log implements java.io.Serializable {
	private java.lang.String _jobID;

	private java.lang.String _computerID;

	private java.lang.String _date;

	private java.lang.String _logFileName;

	private net.almevan.frp.config.log.EventSet eventSet;

	public java.lang.String getComputerID() {
		return this._computerID;
	}

	public java.lang.String getDate() {
		return this._date;
	}

	public java.lang.String getJobID() {
		return this._jobID;
	}

	public java.lang.String getLogFileName() {
		return this._logFileName;
	}

	/**
	 * Turns any ValidationException from validate() into false, so the cause is lost; call
	 * validate() directly to see it.
	 */
	public boolean isValid() {
		try {
			this.validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	public void marshal(java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException,
				org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal((java.lang.Object) this, out);
	}

	public void marshal(org.xml.sax.ContentHandler handler)
			throws java.io.IOException,
				org.exolab.castor.xml.MarshalException,
				org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal((java.lang.Object) this,
				handler);
	}

	public void setComputerID(java.lang.String computerID) {
		this._computerID = computerID;
	}

	public net.almevan.frp.config.log.EventSet getEventSet() {
		return eventSet;
	}

	public void setEventSet(EventSet eventSet) {
		this.eventSet = eventSet;
	}

	public void setDate(java.lang.String date) {
		this._date = date;
	}

	public void setJobID(java.lang.String jobID) {
		this._jobID = jobID;
	}

	public void setLogFileName(java.lang.String logFileName) {
		this._logFileName = logFileName;
	}

	/**
	 * Builds a new instance from the XML read from the reader; parse and validation failures
	 * surface as the declared exceptions.
	 */
	public static net.almevan.frp.config.multicast.receiver.log.types.Log unmarshal(
			java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
				org.exolab.castor.xml.ValidationException {
		return (net.almevan.frp.config.multicast.receiver.log.types.Log) org.exolab.castor.xml.Unmarshaller
				.unmarshal(
						net.almevan.frp.config.multicast.receiver.log.types.Log.class,
						reader);
	}

	/**
	 * Throws ValidationException when the current field values break the constraints Castor
	 * checks; isValid depends on this.
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
