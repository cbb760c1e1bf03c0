package net.almevan.frp.config.web;

import java.io.Serializable;

/**
 * One log entry of a job run as the job summary page shows it: message, NDC (the job run context),
 * severity and the formatted time of the event.
 */
public class LogData implements Serializable {

	private String message;
	private String NDC;
	private String severity;
	private String timestamp;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNDC() {
		return NDC;
	}

	public void setNDC(String NDC) {
		this.NDC = NDC;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
