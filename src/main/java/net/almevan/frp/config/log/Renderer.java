/*
 * Pairs two class names for a log4j renderer: the class whose objects are rendered and the class
 * that renders them.
 */
package net.almevan.frp.config.log;

/**
 * Binds a rendering class to the class whose objects it renders.
 */
public class Renderer implements java.io.Serializable {

    private java.lang.String _renderedClass;

    /**
     * Stored as a plain name; nothing here loads or checks the class.
     */
    private java.lang.String _renderingClass;

    public Renderer() {
        super();
    }

    public java.lang.String getRenderedClass() {
        return this._renderedClass;
    }

    public java.lang.String getRenderingClass() {
        return this._renderingClass;
    }

    public void setRenderedClass(java.lang.String renderedClass) {
        this._renderedClass = renderedClass;
    }

    public void setRenderingClass(java.lang.String renderingClass) {
        this._renderingClass = renderingClass;
    }
}
