package net.almevan.frp.config.log;

/**
 * The level of a logger: its value, an optional class and params.
 */
public class Level implements java.io.Serializable {

    private java.lang.String _clazz;

    private java.lang.String _value;

    private java.util.ArrayList _paramList;

    public Level() {
        super();
        this._paramList = new java.util.ArrayList();
    }

    public void addParam(Param vParam) {
        this._paramList.add(vParam);
    }

    public java.lang.String getClazz() {
        return this._clazz;
    }

    /**
     * Returns a new array on each call; empty when nothing was added.
     */
    public Param[] getParam() {
        return (Param[]) this._paramList.toArray(new Param[this._paramList.size()]);
    }

    public java.lang.String getValue() {
        return this._value;
    }

    public void setClazz(java.lang.String clazz) {
        this._clazz = clazz;
    }

    public void setValue(java.lang.String value) {
        this._value = value;
    }
}
