package net.almevan.frp.config.configuration;

/**
 * A multicast group: the address and port the configuration server announces itself on.
 */
public class Group implements java.io.Serializable {

    /**
     * The multicast address
     */
    private String _address;

    /**
     * The multicast port
     */
    private int _port;

    public Group() {
        super();
    } // -- net.almevan.frp.config.configuration.Group()

    /**
     * Returns the value of field 'address'.
     * 
     * @return the value of field 'address'.
     */
    public String getAddress() {
        return this._address;
    } // -- java.lang.String getAddress()

    /**
     * Returns the value of field 'port'.
     * 
     * @return the value of field 'port'.
     */
    public int getPort() {
        return this._port;
    } // -- int getPort()

    /**
     * Sets the value of field 'address'.
     * 
     * @param address
     *        the value of field 'address'.
     */
    public void setAddress(final String address) {
        this._address = address;
    } // -- void setAddress(java.lang.String)

    /**
     * Sets the value of field 'port'.
     * 
     * @param port
     *        the value of field 'port'.
     */
    public void setPort(final int port) {
        this._port = port;
    } // -- void setPort(int)

} // -- net/almevan/frp/config/configuration/Group.java
