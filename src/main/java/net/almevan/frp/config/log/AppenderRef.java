package net.almevan.frp.config.log;

/**
 * A reference to an appender by its name.
 */
public class AppenderRef implements java.io.Serializable {

    private java.lang.String _ref;

    public AppenderRef() {
        super();
    }

    public java.lang.String getRef() {
        return this._ref;
    }

    public void setRef(java.lang.String ref) {
        this._ref = ref;
    }
}
