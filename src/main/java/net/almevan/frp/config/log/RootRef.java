package net.almevan.frp.config.log;

/**
 * A reference to the root logger; it has no content.
 */
public class RootRef implements java.io.Serializable {

    public RootRef() {
        super();
    }
}
