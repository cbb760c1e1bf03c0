/*
 * Holds the process-wide configuration read from the almevan.properties file in the etc directory
 * under the jetty.home system property. getInstance() builds one shared instance, whose
 * constructor loads the file or writes a default one when loading fails. Getters supply a fallback
 * when a key is absent. Setters, and some getters, put a value into the shared Properties and
 * immediately rewrite the whole file through saveConfig(). close() discards the instance, so the
 * next getInstance() reloads the file; apart from getInstance(), no method is synchronized.
 */
package net.almevan.frp.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.log.Log;
import net.almevan.util.Platform;

/**
 * <p>Title: Configuration Loader</p>
 * <p>Description: This is a utility class used to load configuration
 * settings from a properties file</p>
 */
public class Configurator {

	private String logDestinationURL  = null;
 	/**
 	 * Fixed value of 20000000 returned by getZipFileThreshhold(); nothing in this class changes
 	 * it.
 	 */
 	private int  zipFileThreshhold = 20000000;
    private Log        log = null;
    private static Configurator configurator = null;
    private static String ALMEVAN_CONF_FILE       = "almevan.properties";
    
    private String logDir = null;
    private String etcDir = null;
    private String jettyHome = null;
    
    
    public String getLogDir() {
		// Created lazily as "./logs" plus the separator, which is relative to the working
		// directory, not to jetty.home.
		if(logDir == null)
			logDir = "./logs" + File.separator;
			
		return logDir;
	}
    
    public String getVersion() {
        return  "4.1";
    }
    
	
    
    public String getEtcDir() {
		// Cached after the first call and built from jettyHome as it was read in the constructor.
		if(etcDir == null) {
			etcDir = jettyHome + File.separator + "etc" + File.separator;
		}
		return etcDir;
	}



	/**
	 * Upper-cased canonical name of the local host, or null when the local host cannot be
	 * resolved.
	 */
	public String getLanID() {
        try {
        	String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            return hostName.toUpperCase();
        } catch (UnknownHostException e) {
           e.printStackTrace();
        }
        return null;

    }

    public String getHostName() {
        return this.getLanID();
    }

    public Locale getLocale() {
        return Locale.US;
    }
    
    private Properties properties = null;


    private Configurator()
    {
    	
    	log = Log.getLogFor(getClass());
    	
    	FRPGlobals frp_globals = FRPGlobals.getInstance();
    	// jettyHome must be set before any file path is built, because both loading here and
    	// saveConfig() use it.
    	jettyHome = System.getProperty("jetty.home");
    	logDestinationURL    = frp_globals.getProperty("s2s.send.log.url");
    	properties = new Properties() ;
    	
    	 try {
             FileInputStream inputStream = new FileInputStream(jettyHome + File.separator + "etc" + File.separator + Configurator.ALMEVAN_CONF_FILE);
             try {
                 properties.load(inputStream);
             } finally {
                 inputStream.close();
             }
         } catch (Exception e) {
             log.warn("Cannot load configuration file, a default configuration will be created");
             // A missing or unreadable file is replaced, and the in-memory Properties are replaced
             // with the defaults.
             createDefaultConfigurationFile();
         }
    }

    public static synchronized Configurator getInstance()
    {
        if(configurator == null)
        {
            configurator = new Configurator();
        }

        return configurator;
    }

    public String getHttpHost() {
    	String host = (String) properties.get("httpHost");
    	// An absent key falls back to the local canonical name without storing it, and stays null
    	// if that lookup fails. An empty value is resolved, with "localhost" as the fallback, and
    	// is then stored and saved so later calls reuse it.
    	if (host == null) {
    		try {
                host = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                log.debug("",e);
            }
    	}
    	else if (host.equalsIgnoreCase("")) {
    		try {
                host = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e1) {
                log.error("Cannot determine local host name: " + e1.getMessage());
                host = "localhost";
            }
            properties.put("httpHost",host);
            saveConfig();
    	}
    	return host;
    }
    public String getHttpPort() {
    	String port = (String) properties.get("httpPort");
    	if (port == null) {
    		// An absent key gives the default 9100 from Globals; the value is kept as a string and
    		// never parsed here.
    		port = String.valueOf(Globals.DEFAULT_HTTP_PORT);
    	}
        return port;
    }
    
    public void setHttpPort(String port) {
        properties.put("httpPort",port);
        saveConfig();
    }
    
    /**
     * Returns the raw flag string, or "N" when the key is absent.
     */
    public String isSSLEnabled() {
    	String ssl = (String) properties.get("sslEnabled");
    	if (ssl == null) ssl = "N";
    	return ssl;
    }
    
    public void setSSLEnabled(String enabled) {
    	properties.put("sslEnabled",enabled);
    	saveConfig();
    }
            
	/**
	 * Writes these defaults: this host's canonical name, port 9100, SSL "N", the default
	 * application type and a log maximum of "120".
	 */
	private void createDefaultConfigurationFile() {
		properties = new Properties();
		String LanID = "localhost";
		try {
            LanID = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            log.debug("",e);
        }
        
        
		properties.put("httpHost", LanID );
		properties.put("httpPort",String.valueOf(Globals.DEFAULT_HTTP_PORT));
		properties.put("sslEnabled","N");
		properties.put("appType",Globals.DEFAULT_APP_TYPE);
		properties.put("s2s.log.max",Globals.DEFAULT_MAX_LOGS);
		saveConfig();	
}
	
	/**
	 * Rewrites the whole file from the current Properties with an empty header comment; write
	 * errors are logged and not passed to the caller.
	 */
	private void saveConfig() {
		 try {
	            OutputStream outputStream = new FileOutputStream(jettyHome + File.separator + "etc" + File.separator + Configurator.ALMEVAN_CONF_FILE);
	            properties.store(outputStream,"");
	            outputStream.flush();
	            outputStream.close();
	        } catch (Exception e) {
	            log.error("Cannot write default configuration file: " + e.getMessage());
	        }
		
		
	}



	public String getRootDir() {
		
		return this.jettyHome;
	}
	
	
	public String getHttpIP() {
		String ip = "127.0.0.1";
		try {
            ip = InetAddress.getByName(this.getHttpHost()).getHostAddress() ;
        } catch (UnknownHostException e1) {
            log.debug("",e1);
        }
		return ip;
	}
	
	
	public boolean isPipelined() {
	return false;
	}
	
	public int getMaxLogRevisions() {
		
		// 15 is used when s2s.log.max is absent or not an integer; a file made by
		// createDefaultConfigurationFile() holds 120.
		int revisions = 15;
		String max = properties.getProperty("s2s.log.max");
		if (max != null) {
			try {
				revisions = Integer.parseInt(max);
			}
			catch (NumberFormatException nfe) {
				log.error("Cannot determine the value of 's2s.log.max' system variable");
			}
		}
		return revisions;
		
	}
	
	/**
	 * Returns one AddressPort per adapter detail of the remote computer, in the same order; a
	 * computer with no adapters gives an empty array.
	 */
	public AddressPort[] getConnectionIPPort(ComputerMaster remote_comp)
    {
        List duples = new ArrayList();
        CompAdapterDtl[] compAdapterDtl = remote_comp.getCompAdapterDtl();

        for (int i= 0; i < compAdapterDtl.length; i++)
        {
            AddressPort ip_port = new AddressPort(compAdapterDtl[i].getIPAddress(),
                compAdapterDtl[i].getPort());
            duples.add(ip_port);
        }

        AddressPort[] connections = new AddressPort[duples.size()];
        duples.toArray(connections);
        return connections;

    }
	public String getApplicationType() {
		 // An absent key yields SNAPOTHER, unlike the ALMEVAN_FRP that is written to a default
		 // file.
		 String retVal = properties.getProperty("appType");
		 if(retVal == null)
		 {
		 	retVal = Globals.APP_TYPE_SNAPOTHER;
		 }
		 // OS type 71 identifies the Guardian platform
		 if(Platform.get_OSType() == 71)
		 {
		 	retVal = Globals.APP_TYPE_GUARDIAN;
		 }
		 // The result is written back and the file is saved on every call, even though the method
		 // only reads the type.
		 setApplicationType(retVal);
		 return retVal;
	}
	
	
	private void setApplicationType(String appType) {
		properties.put("appType",appType);
		saveConfig();
		
	}
	

	/**
	 * Stores the current canonical host name as the model's console host name and saves the model;
	 * any failure is only logged.
	 */
	public void refreshConsoleHostName() {
		try {
                ModelFactory modelFactory = ModelFactory.getInstance();
				modelFactory.getModel().getLanMaster().setConsoleHostName(InetAddress.getLocalHost().getCanonicalHostName());
                modelFactory.save();
		} catch (Exception e) {
			log.error("Cannot refresh console host name: " + e.getMessage());
			
		}
	}
	
	/**
	 * Only clears the shared reference; the next getInstance() builds a new instance and reloads
	 * the file.
	 */
	public static void close() {
		configurator = null;
	}

	
	/**
	 * Read once, in the constructor, from the s2s.send.log.url FRPGlobals property.
	 */
	public String getLogDestinationURL() {
		return logDestinationURL;
	}
	
	public int getZipFileThreshhold() {
		return this.zipFileThreshhold;
	}
}
