package net.almevan.frp.config.model;

import org.exolab.castor.xml.Unmarshaller;

/**
 * The extension of the Model (etc/configuration_ext.xml): the file filters of the jobs.
 * Bound to the element "model-ext" by ModelExtDescriptor.
 */
public class ModelExt implements java.io.Serializable {

    /**
     * The filters configuration
     */
    private FiltersConfig _filtersConfig;

    public ModelExt() {
        super();
    } // -- net.almevan.frp.config.model.ModelExt()

    /**
     * Returns the value of field 'filtersConfig'.
     * 
     * @return the value of field 'filtersConfig'.
     */
    public FiltersConfig getFiltersConfig() {
        return this._filtersConfig;
    } // -- FiltersConfig getFiltersConfig()

    /**
     * Sets the value of field 'filtersConfig'.
     * 
     * @param filtersConfig
     *        the value of field 'filtersConfig'.
     */
    public void setFiltersConfig(final FiltersConfig filtersConfig) {
        this._filtersConfig = filtersConfig;
    } // -- void setFiltersConfig(FiltersConfig)

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return ModelExt
     */
    public static ModelExt unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (ModelExt) Unmarshaller.unmarshal(modelExtClass == null
                ? (modelExtClass = class$("net.almevan.frp.config.model.ModelExt")) : modelExtClass, reader);
    } // -- ModelExt unmarshal(java.io.Reader)

    static Class class$(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class modelExtClass;

} // -- net/almevan/frp/config/model/ModelExt.java
