/*
 * Holds one logger's settings: a name, an optional class, an additivity, a level, and two growing
 * lists of params and appender references. The lists are filled only through the add methods and
 * read back as fresh arrays, so changing a returned array does not change the logger.
 */
package net.almevan.frp.config.log;

import net.almevan.frp.config.log.types.LoggerAdditivityType;

/**
 * Configuration of a logger.
 */
public class Logger implements java.io.Serializable {

    private java.lang.String _name;

    private java.lang.String _clazz;

    /**
     * Defaults to the type's "true" value, so additivity is set even when setAdditivity is never
     * called.
     */
    private LoggerAdditivityType _additivity = LoggerAdditivityType.valueOf("true");

    /**
     * Null until setLevel is called; getLevel returns it as is.
     */
    private Level _level;

    private java.util.ArrayList _paramList;

    /**
     * Nothing removes entries; duplicates and nulls passed to addAppenderRef are kept in the order
     * added.
     */
    private java.util.ArrayList _appenderRefList;

    public Logger() {
        super();
        this._paramList = new java.util.ArrayList();
        this._appenderRefList = new java.util.ArrayList();
    }

    public void addParam(Param vParam) {
        this._paramList.add(vParam);
    }

    public void addAppenderRef(AppenderRef vAppenderRef) {
        this._appenderRefList.add(vAppenderRef);
    }

    public LoggerAdditivityType getAdditivity() {
        return this._additivity;
    }

    /**
     * Returns a new array on each call; empty when nothing was added.
     */
    public AppenderRef[] getAppenderRef() {
        return (AppenderRef[]) this._appenderRefList.toArray(new AppenderRef[this._appenderRefList.size()]);
    }

    public java.lang.String getClazz() {
        return this._clazz;
    }

    public Level getLevel() {
        return this._level;
    }

    public java.lang.String getName() {
        return this._name;
    }

    /**
     * Returns a new array on each call; empty when nothing was added.
     */
    public Param[] getParam() {
        return (Param[]) this._paramList.toArray(new Param[this._paramList.size()]);
    }

    public void setAdditivity(LoggerAdditivityType additivity) {
        this._additivity = additivity;
    }

    public void setClazz(java.lang.String clazz) {
        this._clazz = clazz;
    }

    public void setLevel(Level level) {
        this._level = level;
    }

    public void setName(java.lang.String name) {
        this._name = name;
    }
}
