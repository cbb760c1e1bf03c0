package net.almevan.frp.config.log;

/**
 * The root logger: params, a priority or a level, and appender references.
 */
public class Root implements java.io.Serializable {

    private Priority _priority;

    private Level _level;

    private java.util.ArrayList _paramList;

    private java.util.ArrayList _appenderRefList;

    public Root() {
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

    /**
     * Returns a new array on each call; empty when nothing was added.
     */
    public AppenderRef[] getAppenderRef() {
        return (AppenderRef[]) this._appenderRefList.toArray(new AppenderRef[this._appenderRefList.size()]);
    }

    public Level getLevel() {
        return this._level;
    }

    /**
     * Returns a new array on each call; empty when nothing was added.
     */
    public Param[] getParam() {
        return (Param[]) this._paramList.toArray(new Param[this._paramList.size()]);
    }

    public Priority getPriority() {
        return this._priority;
    }

    public void setLevel(Level level) {
        this._level = level;
    }

    public void setPriority(Priority priority) {
        this._priority = priority;
    }
}
