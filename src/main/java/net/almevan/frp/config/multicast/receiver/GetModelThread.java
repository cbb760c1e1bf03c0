/*
 * Downloads the configuration model over HTTP on the caller's thread. getRequest builds a form
 * body describing this machine, and fetchModel posts it through HTTPPost to the server's
 * GetModel.do, trying the IP address first and the hostname second. The XML part of the reply is
 * written to configuration.xml in the etc directory. The LAN ID is then read from ModelFactory's
 * model and saved into the global configuration. load_count counts successful loads, and
 * ActionHandler checks it so it never skips a fetch before the first load.
 */
package net.almevan.frp.config.multicast.receiver;

import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Is responsible for issuing http call to Configuration
 * Server for configuration data.
 */
public class GetModelThread {
    private Log log = Log.getLogFor( GetModelThread.class );
    /**
     * Incremented after each successful load; ActionHandler skips a fetch on a matching sequence
     * only when this is above zero.
     */
    public static int load_count = 0;

    static {
        // This is a static default for every HttpURLConnection in the JVM, so redirects from the
        // configuration server are followed.
        HttpURLConnection.setFollowRedirects( true );
    }

    public GetModelThread() {
    }

    public boolean fetchModel( String append_query ) {
        String request;
        FileWriter fw = null;

        boolean retVal = false;

        try {
            ConfigurationServer confServer = ConfigurationServer.getInstance();
            String protocol = confServer.getProtocol();
            String ip_address = confServer.getIpAddress();
            String host = confServer.getHost();
            int port = confServer.getPort();

            // If neither the hostname nor the IP address is known, nothing is attempted and false
            // is returned.
            if( host != null || ip_address != null ) {
                URL url_host = new URL( protocol, host, port, "/s2s/config/GetModel.do" );
                URL url_ip = new URL( protocol, ip_address, port, "/s2s/config/GetModel.do" );
                
                // The IP URL comes first, so HTTPPost tries the sender IP before the hostname and
                // stops at the first that answers.
                URL[] url = new URL[] { url_ip, url_host }; 
                
                request = getRequest();
                
                if( append_query != null ) {
                    // Example: a request ending in &Version=x with append_query a=b becomes
                    // ...&Version=x&a=b.
                    request = request + '&' + append_query;
                }
                
                String response = HTTPPost.doPost( request, url );

                if( response == null )
                    throw new Exception( "Could not connect to config server. Will try later." );

                // Anything before the XML declaration is dropped; a reply without <?xml counts as
                // a failure, and the model file is left untouched.
                int start_pos = response.indexOf( "<?xml" );
                if( start_pos == -1 )
                    throw new Exception( "Bad XML received from config server" );

                response = response.substring( start_pos );

                // The model file is overwritten in place; getEtcDir is concatenated directly, so
                // the path is right only if it ends with a separator.
                String model_file = Configurator.getInstance().getEtcDir() + "configuration.xml";
                fw = new FileWriter( model_file );
                fw.write( response );
                fw.flush();
                fw.close();
                fw = null;

                response = null;

                log.debug( "Received Model from Configuration server " + model_file );

                // The LAN ID comes from the model that ModelFactory.getInstance(false) returns
                // after the file is written, and it is stored in the global configuration, which
                // is then saved.
                ModelFactory mf = ModelFactory.getInstance( false );
                Model model = mf.getModel();
                String lan_id = model.getLanMaster().getLanID();

                ConfigurationFactory cf = ConfigurationFactory.getInstance();
                Configuration conf = cf.getConfiguration();
                conf.getGlobal().setLAN_ID( lan_id );
                cf.save();

                log.debug( "Refreshed Lan_ID " + lan_id );

                load_count++;
                retVal = true;
            }

        } catch( Exception e ) {
            // Any failure, including no reply or bad XML, is logged and followed by a three-second
            // pause before false is returned.
            log.debug( e.toString(), e );
            Utils.pause( 3000 );
        } finally {
            try {
                // Closes the writer only when a failure left it open; the normal path has already
                // closed it and cleared fw.
                if( fw != null ) {
                    fw.close();
                    fw = null;
                }
            } catch( Exception ie ) {
            }
        }

        return retVal;
    }

    private String getRequest() {
        ServerObjectID serverObjectID = new ServerObjectID();
        String host_name = FRPRuntime.getHostname();

        List addrs = Utils.getLocalAddresses();
        List addrs_to_ignore = FRPGlobals.getInstance().getTcpExcludeIPs();

        String ip_addr = "";
        Iterator i = addrs.iterator();
        while( i.hasNext() ) {
            InetAddress inet = (InetAddress)i.next();

            String temp_hostname = inet.getCanonicalHostName();
            String temp_ip_addr = inet.getHostAddress();
            ip_addr = ip_addr + temp_ip_addr + ' ';
            if( ( addrs_to_ignore.contains( temp_hostname ) ) || temp_hostname.equalsIgnoreCase( temp_ip_addr ) )
                continue;

            ip_addr = ip_addr + temp_hostname + ' ';
        }

        ip_addr = ip_addr.trim();


        String password_protected = "false";
        String password = "";

        AppInfo appInfo = AppInfo.getInstance();

        String key = "";
        // The issued key is sent only for a licensed install; License is key:status, so an
        // unlicensed install sends a colon followed by the status.
        if( appInfo.isLicensed() ) {
            key = appInfo.getIssuedKey();
        }

        String license = key + ':' + appInfo.getStatus();

        FRPGlobals globals = FRPGlobals.getInstance();
        String request = "LanID=" + "" +
                "&ComputerID=" + serverObjectID.getServerID() +
                "&SerialNumber=" + serverObjectID.getSerialNumber() +
                "&HostName=" + host_name +
                "&IPAddress=" + ip_addr +
                "&Port=" + Integer.toString( globals.getDefaultS2SPort() ) +
                "&License=" + license +
                "&PasswordProtected=" + password_protected +
                "&Password=" + password +
                "&Version=" + globals.getAppVersion();

        return request;
    }
}
