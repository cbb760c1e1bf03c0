/*
 * Process-wide holder for the configuration server's connection details; ActionHandler fills it
 * from replication packets, and GetModelThread and LiveStatusSender read it when building URLs.
 */
package net.almevan.frp.config.multicast.receiver;

/**
 * Contains host, port and lan_id of the Configuration Server.
 */
public class ConfigurationServer {
    private static ConfigurationServer ourInstance;

    /**
     * No setter exists, so getProtocol returns http in the code shown.
     */
    private String protocol = "http";
    private String lanID = null;
    private String host = null;
    /**
     * Stays -1 until a packet sets it; passed to URL constructors, -1 means the protocol's default
     * port.
     */
    private int port = -1;
    private String ipAddress = null;    
    
    public String getLanID() {
        return lanID;
    }

    public void setLanID( String lanID ) {
        this.lanID = lanID;
    }

    public void resetLanID( String lanID ) {
        this.lanID = lanID;
    }


    public String getHost() {
        return host;
    }

    public void setHost( String host ) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort( int port ) {
        this.port = port;
    }

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized ConfigurationServer getInstance() {
        if ( ourInstance == null ) {
            ourInstance = new ConfigurationServer();
        }
        return ourInstance;
    }

    private ConfigurationServer() {
    }
    
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress( String ip_address ) {
        this.ipAddress = ip_address;
    }
    
    public String getProtocol() {
        return protocol;
    }    

}
