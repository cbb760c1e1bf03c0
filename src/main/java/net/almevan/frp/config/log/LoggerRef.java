package net.almevan.frp.config.log;

/**
 * A reference to a logger by its name.
 */
public class LoggerRef implements java.io.Serializable {

    private java.lang.String _ref;

    public LoggerRef() {
        super();
    }

    public java.lang.String getRef() {
        return this._ref;
    }

    public void setRef(java.lang.String ref) {
        this._ref = ref;
    }
}
