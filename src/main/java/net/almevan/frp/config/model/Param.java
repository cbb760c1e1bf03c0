package net.almevan.frp.config.model;

/**
 * A named value handed to a job filter as a bean property (see FRPRuntime.makeFileFilter).
 */
public class Param implements java.io.Serializable {

    /**
     * The property name
     */
    private String _name;

    /**
     * The property value
     */
    private String _value;

    public Param() {
        super();
    } // -- net.almevan.frp.config.model.Param()

    /**
     * Returns the value of field 'name'.
     * 
     * @return the value of field 'name'.
     */
    public String getName() {
        return this._name;
    } // -- java.lang.String getName()

    /**
     * Returns the value of field 'value'.
     * 
     * @return the value of field 'value'.
     */
    public String getValue() {
        return this._value;
    } // -- java.lang.String getValue()

    /**
     * Sets the value of field 'name'.
     * 
     * @param name
     *        the value of field 'name'.
     */
    public void setName(final String name) {
        this._name = name;
    } // -- void setName(java.lang.String)

    /**
     * Sets the value of field 'value'.
     * 
     * @param value
     *        the value of field 'value'.
     */
    public void setValue(final String value) {
        this._value = value;
    } // -- void setValue(java.lang.String)

} // -- net/almevan/frp/config/model/Param.java
