/*
 * Holds the two attributes of a log4j event set, each an instance of its own type class, with a
 * getter and setter for each and no checks.
 */
package net.almevan.frp.config.log;

import net.almevan.frp.config.log.types.EventSetIncludesLocationInfoType;
import net.almevan.frp.config.log.types.EventSetVersionType;

/**
 * A set of logging events (the log4j:eventSet element): its version and whether location info
 * is included.
 */
public class EventSet implements java.io.Serializable {

    /**
     * Starts as the type's "1.2" value, so an event set that never calls setVersion still reports
     * a version.
     */
    private EventSetVersionType _version = EventSetVersionType.valueOf("1.2");

    /**
     * Defaults to "true"; setIncludesLocationInfo replaces it as given, so passing null leaves it
     * null.
     */
    private EventSetIncludesLocationInfoType _includesLocationInfo = EventSetIncludesLocationInfoType.valueOf("true");

    public EventSet() {
        super();
    }

    public EventSetIncludesLocationInfoType getIncludesLocationInfo() {
        return this._includesLocationInfo;
    }

    public EventSetVersionType getVersion() {
        return this._version;
    }

    public void setIncludesLocationInfo(EventSetIncludesLocationInfoType includesLocationInfo) {
        this._includesLocationInfo = includesLocationInfo;
    }

    public void setVersion(EventSetVersionType version) {
        this._version = version;
    }
}
