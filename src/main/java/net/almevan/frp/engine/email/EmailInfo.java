package net.almevan.frp.engine.email;

/**
 * Snapshot of the alert-email settings, rebuilt from the LAN master configuration on every
 * EmailNotifierThread cycle.
 */
class EmailInfo {
    private String emailFrom = null;
    private String emailTo = null;
    private String emailSubject = null;
    private String emailSMTP = null;
    /**
     * Holds one of the JobAlert severity names. SUCCESS sends all alerts, ERROR sends ERROR and
     * FAILURE, and FAILURE sends FAILURE alone.
     */
    private String severity = null;
    /**
     * Whole minutes between emails as text, parsed by the notifier; "5" gives a 300000 ms gap.
     */
    private String frequency = null;
    /**
     * Credentials go with a send only when this is true and the server needed them last time.
     */
    private boolean authEnabled = false;
    private String userName = null;
    /**
     * Holds the decrypted password, filled in by the notifier.
     */
    private String password = null;
    private boolean sslEnabled = false;
    /**
     * Defaults to 25 until set from configuration.
     */
    private int smtpPort = 25;
    
    public String getEmailFrom() {
        return emailFrom;
    }
    public String getEmailSMTP() {
        return emailSMTP;
    }
    public String getEmailSubject() {
        return emailSubject;
    }
    public String getEmailTo() {
        return emailTo;
    }
    public String getFrequency() {
        return frequency;
    }
    public String getSeverity() {
        return severity;
    }
    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }
    public void setEmailSMTP(String emailSMTP) {
        this.emailSMTP = emailSMTP;
    }
    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }
    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }
    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * Gets the AuthEnabled attribute 
     * @return The AuthEnabled value
     */
    public boolean isAuthEnabled() {
        return authEnabled;
    }

    /**
     * Sets the AuthEnabled attribute 
     * @param authEnabled The new AuthEnabled value
     */
    public void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    /**
     * Gets the password attribute 
     * @return The password value
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password attribute 
     * @param password The new password value
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the userName attribute 
     * @return The userName value
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the userName attribute 
     * @param userName The new userName value
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gets the smtpPort attribute 
     * @return The smtpPort value
     */
    public int getSmtpPort() {
        return smtpPort;
    }

    /**
     * Sets the smtpPort attribute 
     * @param smtpPort The new smtpPort value
     */
    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    /**
     * Gets the sslEnabled attribute 
     * @return The sslEnabled value
     */
    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Sets the sslEnabled attribute 
     * @param sslEnabled The new sslEnabled value
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }
}
