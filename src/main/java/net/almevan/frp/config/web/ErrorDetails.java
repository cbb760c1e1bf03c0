/*
 * Serializable error message paired with a one-character severity, with WARN, ERROR and FATAL as
 * the defined levels; toString prints both for logging.
 */
package net.almevan.frp.config.web;

import java.io.Serializable;

public class ErrorDetails implements Serializable {

	public static final char WARN = 'W';
	public static final char ERROR = 'E';
	public static final char FATAL = 'F';

	private String errorMsg;
	private char errorLevel; 

	/**
	 * Any char is accepted as the level, and nothing checks it against the constants.
	 */
	public ErrorDetails(String errorMsg, char errorLevel) {
		this.errorMsg = errorMsg;
		this.errorLevel = errorLevel;		
	}

	public char getErrorLevel() {
		return errorLevel;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}	

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ErrorDetails[");
		buffer.append(" errorLevel = ").append(errorLevel);
		buffer.append(", errorMsg = ").append(errorMsg);
		buffer.append("]");
		return buffer.toString();
	}

}
