package net.almevan.frp.config.model;

import java.util.ArrayList;

/**
 * A file filter definition: its name, the java.io.FileFilter class to build and the params
 * set on it as bean properties.
 */
public class JobFilter implements java.io.Serializable {

    /**
     * The filter name
     */
    private String _name;

    /**
     * The filter class name
     */
    private String _clazz;

    /**
     * The params
     */
    private ArrayList _paramList;

    public JobFilter() {
        super();
        _paramList = new ArrayList();
    } // -- net.almevan.frp.config.model.JobFilter()

    public void addParam(final Param vParam) throws IndexOutOfBoundsException {
        _paramList.add(vParam);
    } // -- void addParam(Param)

    /**
     * Returns the value of field 'clazz'.
     * 
     * @return the value of field 'clazz'.
     */
    public String getClazz() {
        return this._clazz;
    } // -- java.lang.String getClazz()

    /**
     * Returns the value of field 'name'.
     * 
     * @return the value of field 'name'.
     */
    public String getName() {
        return this._name;
    } // -- java.lang.String getName()

    /**
     * Method getParam.
     * 
     * @param index
     * @return Param
     */
    public Param getParam(final int index) throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _paramList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Param) _paramList.get(index);
    } // -- Param getParam(int)

    /**
     * Method getParam.
     * 
     * @return Param
     */
    public Param[] getParam() {
        //-- copy array
        int size = _paramList.size();
        Param[] mArray = new Param[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Param) _paramList.get(index);
        }
        return mArray;
    } // -- Param[] getParam()

    /**
     * Method getParamCount.
     * 
     * @return int
     */
    public int getParamCount() {
        return _paramList.size();
    } // -- int getParamCount()

    /**
     * Sets the value of field 'clazz'.
     * 
     * @param clazz
     *        the value of field 'clazz'.
     */
    public void setClazz(final String clazz) {
        this._clazz = clazz;
    } // -- void setClazz(java.lang.String)

    /**
     * Sets the value of field 'name'.
     * 
     * @param name
     *        the value of field 'name'.
     */
    public void setName(final String name) {
        this._name = name;
    } // -- void setName(java.lang.String)

} // -- net/almevan/frp/config/model/JobFilter.java
