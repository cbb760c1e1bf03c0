package net.almevan.frp.config.configuration;

/**
 * The global settings of this installation: the console admin password (as PasswordService
 * stores it), the LAN this node belongs to and the host name it reports.
 */
public class Global implements java.io.Serializable {

    /**
     * The admin password, one-way encrypted
     */
    private String _password;

    /**
     * The LAN identifier
     */
    private String _LAN_ID;

    /**
     * The local host name
     */
    private String _hostname;

    public Global() {
        super();
    } // -- net.almevan.frp.config.configuration.Global()

    /**
     * Returns the value of field 'hostname'.
     * 
     * @return the value of field 'hostname'.
     */
    public String getHostname() {
        return this._hostname;
    } // -- java.lang.String getHostname()

    /**
     * Returns the value of field 'LAN_ID'.
     * 
     * @return the value of field 'LAN_ID'.
     */
    public String getLAN_ID() {
        return this._LAN_ID;
    } // -- java.lang.String getLAN_ID()

    /**
     * Returns the value of field 'password'.
     * 
     * @return the value of field 'password'.
     */
    public String getPassword() {
        return this._password;
    } // -- java.lang.String getPassword()

    /**
     * Sets the value of field 'hostname'.
     * 
     * @param hostname
     *        the value of field 'hostname'.
     */
    public void setHostname(final String hostname) {
        this._hostname = hostname;
    } // -- void setHostname(java.lang.String)

    /**
     * Sets the value of field 'LAN_ID'.
     * 
     * @param LAN_ID
     *        the value of field 'LAN_ID'.
     */
    public void setLAN_ID(final String LAN_ID) {
        this._LAN_ID = LAN_ID;
    } // -- void setLAN_ID(java.lang.String)

    /**
     * Sets the value of field 'password'.
     * 
     * @param password
     *        the value of field 'password'.
     */
    public void setPassword(final String password) {
        this._password = password;
    } // -- void setPassword(java.lang.String)

} // -- net/almevan/frp/config/configuration/Global.java
