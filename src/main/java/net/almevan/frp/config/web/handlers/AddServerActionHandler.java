/*
 * Adds a remote server when the request's "action" is "add". It encrypts the password, trims and
 * upper-cases the host name, and sends the server a JoinGroup RPC over TCP. If the reply doesn't
 * report a join, it records the server in the local model by hand, giving it a single adapter for
 * the given IP and port, and saves the model. verify checks the same parameters and returns a
 * localized message or null.
 */
package net.almevan.frp.config.web.handlers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.multicast.Sender;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;
import net.almevan.util.UIDGenerator;

public class AddServerActionHandler implements ActionHandler {
	
    Log log = Log.getLogFor(this.getClass());
        
    /**
     * Invites the given server to join the group; if it does not join,
     * adds it to the model manually.
     */
    public Map action( Map requestParams, HttpSession session) throws ConfigException {
    	// Returned empty on every path, whether or not the invite or the manual add took place.
    	Map retVal = new HashMap();
		
    	Object objAction = requestParams.get( "action" );
    	if ( objAction == null )
    		return retVal;     	
    	String action = (String) objAction;
    	// Any other action, or none at all, leaves the model untouched.
    	if ( ! action.equalsIgnoreCase("add") )
    		return retVal;
    		
        String hostName = (String)requestParams.get("host_name"); 
        String ip       = (String)requestParams.get("ip_address");
        String port     = (String)requestParams.get("tcpip_port");
        String password = (String)requestParams.get("password");
        
        PasswordService passwordService = PasswordService.getInstance(log);
        // The encrypted form is used both for the TCP connection and as the stored password of a
        // new record.
        password = passwordService.encrypt(password);

        // For example, " server1 " becomes "SERVER1".
        hostName = hostName.trim().toUpperCase();

       //first, try to send invitation to join our group
       boolean auto_detected = false;
       auto_detected = inviteComputer(hostName, ip, port, password);
       
       // A failed connection, or a reply without JOINED set to true, falls through to the manual
       // add.
       if ( ! auto_detected )  { 
			LanMaster lanMaster = ModelFactory.getInstance().getModel().getLanMaster();
			Enumeration computerMasters = lanMaster.enumerateComputerMaster();
			ComputerMaster computerMaster = null;
			while (computerMasters.hasMoreElements()){
				ComputerMaster tmp = (ComputerMaster)computerMasters.nextElement();
				// Matching on host name ignoring case means re-adding a known server updates its
				// adapter instead of adding a second record.
				if (tmp.getHostName().equalsIgnoreCase(hostName)){
					computerMaster = tmp;
					break;
				}
			}
			if (computerMaster == null){
				computerMaster = new ComputerMaster();
				lanMaster.addComputerMaster(computerMaster);
			
				computerMaster.setHostName( hostName );
				computerMaster.setPassword( password );
				// A new record gets the "_EXT_GROUP_" LAN, an empty license, this program's
				// version and a fresh ID; an existing record keeps these fields and its password.
				computerMaster.setLanID( "_EXT_GROUP_" );
				computerMaster.setLicense( "" );
				FRPGlobals globals = FRPGlobals.getInstance();
			    computerMaster.setVersion( globals.getVersion() );
			    computerMaster.setComputerID(new UIDGenerator().generateUIDFor(ComputerMaster.class.getName()));
			    computerMaster.setPasswordProtected(false);
			}

			CompAdapterDtl adapterDtl = new CompAdapterDtl();
			
			// Earlier adapters are dropped, so the server keeps only the one built here.
			computerMaster.clearCompAdapterDtl();
			computerMaster.addCompAdapterDtl( adapterDtl );
			
			adapterDtl.setLanID( computerMaster.getLanID() );
			adapterDtl.setComputerID( computerMaster.getComputerID() );
			adapterDtl.setIPAddress( ip );
			adapterDtl.setPort( Integer.decode( port ).intValue() );
			// Note that getCompAdapterDtl returns array with one element
			adapterDtl.setAdapterNum( computerMaster.getCompAdapterDtl().length + 1 );
			computerMaster.setIsManual(true);
			
			ModelFactory.getInstance().save();
			
			log.info("Server "+hostName+" has been added to model");
			// Logging the XML dump is best effort; a serialization failure is ignored after the
			// model has already been saved.
			try {
				log.info( "Server record (XML format): " + Utils.getObjectAsXML(computerMaster) );
			} catch (Exception ignore) {}
       }

		return retVal;
	}
    
    
    private boolean inviteComputer( String hostname, String ip, String port, String enc_password) {
    	boolean retVal = false;
    	int portNumber = Integer.decode( port ).intValue();
    	// Both entries use the same port, with the IP listed before the host name.
    	AddressPort[] address_ports = new AddressPort[] {new AddressPort( ip, portNumber ), new AddressPort( hostname, portNumber )};
    	TCPConnection tcp_conn = null;
    	
    	try {
	    	tcp_conn = new TCPConnection( address_ports, enc_password, true);
	    	RPCDriver rpc = new RPCDriver(tcp_conn);
	    	Map rpc_params = new HashMap();
	    	rpc_params.put( "HOSTNAME", hostname);
	        rpc_params.put( "CONF_PACKET", Sender.constructPacket());
	        rpc_params.put( "IP_ADDRESS", ip);
	        rpc_params.put( "PORT", port);
	    	Map result = rpc.callFunction( "JoinGroup", rpc_params);
	    	// Nulling tcp_conn stops finally from closing it again; an exception thrown before
	    	// this point leaves finally to close it.
	    	rpc.close();
	    	tcp_conn = null;
	    	Boolean joined = (Boolean) result.get( "JOINED" );
	        // A missing or false JOINED value counts as not joined.
	        retVal =  Boolean.TRUE.equals(joined);
    	} catch (Exception e) {
			// Errors are only logged as warnings and reported as not joined, so the caller falls
			// back to the manual add.
			log.warn( ip + " " + e.toString() );
		} finally {
			if ( tcp_conn != null ) {
				tcp_conn.close();
			}
		}
    	
		return retVal;
	}
	
	
	/**
     * Verifies the correctness of request parameters
     * @param requestParams
     * @return null in case of success validation or error message for 
     * invalid request parameters 
     */
    public Object verify(Map requestParams, HttpSession session) {
    	// Later checks overwrite earlier messages, so with an empty host and a bad port the port
    	// message is returned.
    	String retVal = null;
		Configurator configurator = Configurator.getInstance();
		Locale locale = configurator.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle("Message",locale);
    	
        Object objAction = requestParams.get( "action" );
    	if ( objAction == null )
    		return retVal;     	
    	String action = (String) objAction;
    	if ( ! action.equalsIgnoreCase("add") )
    		return retVal;
    	
        String hostName = (String)requestParams.get("host_name"); 
        // A missing host name is treated like an empty one.
        if ( hostName == null ) {
        	hostName = "";
        }
        
        if ("".equalsIgnoreCase(hostName.trim())) {
        	retVal = bundle.getString("addserver.host_name_err");
        }
        
        String ip       = (String)requestParams.get("ip_address");        
        if ( ip.equalsIgnoreCase("")) {
        	retVal = bundle.getString("addserver.ip_err");
        }
        
        String port     = (String)requestParams.get("tcpip_port");        
        if ( port.equalsIgnoreCase("")) {
        	retVal = bundle.getString("addserver.tcpip_port");
        }
        int portInt = 0;
        try { 
        	// Integer.decode also accepts hex and leading-zero octal, e.g. "0x1F90" gives 8080 and
        	// "010" gives 8.
        	portInt = Integer.decode(port).intValue();
        	// So 65534 passes and 65535 is reported as blocked.
        	if ( portInt > 65534 )
        		retVal = bundle.getString("addserver.blocked_port");
        } catch (NumberFormatException nfe) {
        	// An empty port also fails decode, so it reaches the same message through this branch.
        	retVal = bundle.getString("addserver.tcpip_port");
        }
        return retVal;
    }

}
