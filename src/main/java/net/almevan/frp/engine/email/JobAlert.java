/*
 * Holds one job notification for EmailNotifierThread: a severity, a text message and an optional
 * path to a summary file.
 */
package net.almevan.frp.engine.email;

public class JobAlert {

    /**
     * These three values are compared by EmailNotifierThread against the configured level to
     * decide which alerts go out.
     */
    public static final String SEVERITY_FAILURE = "FAILURE";
    public static final String SEVERITY_ERROR = "ERROR";
    public static final String SEVERITY_SUCCESS = "SUCCESS";

    private String message = null;
    
    /**
     * Gets the summaryFilePath attribute 
     * @return The summaryFilePath value
     */
    public String getSummaryFilePath() {
        return summaryFilePath;
    }

    /**
     * Sets the summaryFilePath attribute 
     * @param summaryFilePath The new summaryFilePath value
     */
    public void setSummaryFilePath(String summaryFilePath) {
        this.summaryFilePath = summaryFilePath;
    }

    private String severity = null;
    /**
     * When this stays null the notifier sends getMessage instead of the file contents.
     */
    private String summaryFilePath = null;

    public JobAlert(String severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
