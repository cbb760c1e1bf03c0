package net.almevan.frp.config.log;

/**
 * The layout of an appender: its class and params.
 */
public class Layout implements java.io.Serializable {

    private java.lang.String _clazz;

    private java.util.ArrayList _paramList;

    public Layout() {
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

    public void setClazz(java.lang.String clazz) {
        this._clazz = clazz;
    }
}
