/*
 * Shared constants for the configuration code: default ports, the configuration model file names
 * and their schemas, multicast identifiers, application type names, and strings for log4j event
 * XML and the log databases.
 */
package net.almevan.frp.config;

import net.almevan.frp.engine.FRPGlobals;

public interface Globals {

	public static final int DEFAULT_HTTP_PORT = 9100;
    /**
     * Not a compile-time constant, so the first read of VERSION initializes this interface and
     * calls FRPGlobals.getInstance(); reading constants such as DEFAULT_HTTP_PORT does not.
     */
    public static final String VERSION = FRPGlobals.getInstance().getVersion();
    public static final int MULTICAST_PORT = 9110;
    public static final String CONFIG_FILE = "properties.xml";
    public static final String CONFIG_XSD_FILE = "properties.xsd";
    public static final String MODEL_FILE = "configuration.xml";
    public static final String MODEL_XSD_FILE = "configuration.xsd";
    public static final String MODEL_EXT_FILE = "configuration_ext.xml";
    public static final String MODEL_EXT_XSD_FILE = "configuration_ext.xsd";
    public static final String MULTICAST_SENDER_ID = "REPL_PKT";
    public static final String MULTICAST_PACKET_TYPE = "MGMT_SRV_IDENT";
    public static final String APP_TYPE_GUARDIAN = "GUARDIAN";
    public static final String APP_TYPE_ALMEVAN_FRP = "ALMEVAN_FRP";
    public static final String APP_TYPE_SNAPOS = "SNAPOS";
    public static final String APP_TYPE_SNAPOTHER = "SNAPOTHER";
    
    /**
     * Configurator writes this value, ALMEVAN_FRP, into a newly created properties file.
     */
    public static final String DEFAULT_APP_TYPE = APP_TYPE_ALMEVAN_FRP;
    public static final String DEFAULT_MAX_LOGS = "120";
    /**
     * LOG_OPEN_TAG and LOG_CLOSE_TAG open and close a log4j eventSet XML element.
     */
    public static final String LOG_OPEN_TAG = "<?xml version=\"1.0\"?>\n<log4j:eventSet version=\"1.2\" xmlns:log4j=\" http://jakarta.apache.org/log4j/\">";
    public static final String LOG_CLOSE_TAG=" </log4j:eventSet>";
    public static final String LOG_SERVER_CONNECTION_STRING = "jdbc:hsqldb:file:logs/db/frp_server.db";
    public static final String LOG_ENGINE_CONNECTION_STRING = "jdbc:hsqldb:file:logs/db/frp_engine.db";
    public static final String JDBC_DRIVER_NAME = "org.hsqldb.jdbcDriver";

}
