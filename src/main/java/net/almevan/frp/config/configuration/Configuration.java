package net.almevan.frp.config.configuration;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * The local settings of this installation (etc/properties.xml): the global settings and the
 * multicast settings.
 */
public class Configuration implements java.io.Serializable {

    /**
     * The global settings
     */
    private Global _global;

    /**
     * The multicast settings
     */
    private Multicast _multicast;

    public Configuration() {
        super();
    } // -- net.almevan.frp.config.configuration.Configuration()

    /**
     * Returns the value of field 'global'.
     * 
     * @return the value of field 'global'.
     */
    public Global getGlobal() {
        return this._global;
    } // -- Global getGlobal()

    /**
     * Returns the value of field 'multicast'.
     * 
     * @return the value of field 'multicast'.
     */
    public Multicast getMulticast() {
        return this._multicast;
    } // -- Multicast getMulticast()

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    } // -- void marshal(java.io.Writer)

    /**
     * Sets the value of field 'global'.
     * 
     * @param global
     *        the value of field 'global'.
     */
    public void setGlobal(final Global global) {
        this._global = global;
    } // -- void setGlobal(Global)

    /**
     * Sets the value of field 'multicast'.
     * 
     * @param multicast
     *        the value of field 'multicast'.
     */
    public void setMulticast(final Multicast multicast) {
        this._multicast = multicast;
    } // -- void setMulticast(Multicast)

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return Configuration
     */
    public static Configuration unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (Configuration) Unmarshaller.unmarshal(Configuration.class, reader);
    } // -- Configuration unmarshal(java.io.Reader)

} // -- net/almevan/frp/config/configuration/Configuration.java
