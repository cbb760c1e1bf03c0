/*
 * Holds one name and value pair for a log4j component; both start null and are stored as given,
 * with no checks for empty or duplicate names.
 */
package net.almevan.frp.config.log;

/**
 * A named parameter of a log4j component.
 */
public class Param implements java.io.Serializable {

    private java.lang.String _name;

    private java.lang.String _value;

    public Param() {
        super();
    }

    public java.lang.String getName() {
        return this._name;
    }

    public java.lang.String getValue() {
        return this._value;
    }

    public void setName(java.lang.String name) {
        this._name = name;
    }

    public void setValue(java.lang.String value) {
        this._value = value;
    }
}
