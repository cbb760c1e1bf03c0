/*
 * Runs the configuration web server as one embedded Jetty instance. The eager singleton's
 * constructor sends Jetty logging to log4j, adds an HTTP listener on the configured port, mounts
 * one WAR at two contexts and registers a JVM shutdown hook. startConfigServer checks for the
 * helper and for another server whose heartbeat sits in the serialized multicast file, then starts
 * Jetty, the live-status collector, the optional multicast sender and the log cleaner. stopJetty
 * undoes this in reverse order, deletes the multicast file and closes the global singletons. The
 * _host and _port values that init sets are what the multicast sender announces.
 */
package net.almevan.frp.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.livestatus.LiveStatusCollector;
import net.almevan.frp.config.log.indexers.LogCleaner;
import net.almevan.frp.config.multicast.Sender;
import net.almevan.frp.config.multicast.receiver.PersistableMulticastReceiver;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.stopper.ConfigStopper;
import net.almevan.log.Log;
import net.almevan.util.Platform;

import org.mortbay.http.SocketListener;
import org.mortbay.util.Code;
import org.mortbay.util.MultiException;
import org.mortbay.util.Resource;
import org.mortbay.util.log4j.Log4jSink;

public class Server extends org.mortbay.jetty.Server {
  private static Log    log         = Log.getLogFor(Server.class);

  /**
   * Built when the class loads, so init runs then: the listener, web applications and hook exist
   * before any caller gets the instance, and Configurator must already be usable.
   */
  private static final Server _server = new Server();

  // Multicast sender thread used for auto-discovery
  private Sender _sender = null;

  /**
   * Set by startLiveStatusCollector and reset to null by stopLiveStatusCollector.
   */
  private LiveStatusCollector _liveStatusCollector = null;

  private String _host;
  private int    _port;

  public static Server getInstance() {
    return _server;
  }

  private Server() {
    // Route Jetty logging through log4j
    org.mortbay.util.Log _jettyLog =  org.mortbay.util.Log.instance();
    // The default Jetty log is disabled before the log4j sink is added, so Jetty messages reach
    // only log4j.
    _jettyLog.disableLog();

    Log4jSink _jettyLog4jSink = new Log4jSink();
    // A failed sink start is ignored; the sink is still added below.
    try {
      _jettyLog4jSink.start();
    }
    catch(Exception ignored) {
    }
    _jettyLog.add(_jettyLog4jSink);

    // Listeners, web applications and shutdown hook
    init();
  }

  private void init() {
    Platform.dumpProperties(log, true);

    // Default announced port, kept only if the setup block below fails before its last steps.
    _port = 9110;

    // Any exception here, such as a non-numeric port or a failed canonical path, is logged at
    // debug level and the server is left without listener or web applications, with _port still
    // 9110 and _host null.
    try {
      Configurator configurator = Configurator.getInstance();
      int httpPort = Integer.parseInt(configurator.getHttpPort());

      SocketListener _httpSocketListener = new SocketListener();

      _httpSocketListener.setPort(httpPort);

      addListener(_httpSocketListener);
      
      log.info("Created HTTP listener: "+_httpSocketListener);
      // Prefers almevan.war in the root dir and falls back to lib/almevan.war without checking
      // that the fallback exists.
      String war_path = configurator.getRootDir() + "/almevan.war";
      File f = new File(war_path);
      if(!f.exists()) {
        war_path = configurator.getRootDir() + "/lib/almevan.war";
        f = new File(war_path);
      }
      // The same WAR path serves both contexts, so /s2s/config/ and the root show one application.
      addWebApplication("/s2s/config/*", f.getCanonicalPath());
      addWebApplication("/", f.getCanonicalPath());
      
      // Assigned only after the listener and both contexts succeed, so multicast never announces a
      // port that was not set up.
      _port = httpPort;

      _host = configurator.getLanID();
    }
    catch(Exception eInt) {
      log.debug("",eInt);
    }

    // Setting the system property JETTY_NO_SHUTDOWN_HOOK to true skips the hook.
    if(!Boolean.getBoolean("JETTY_NO_SHUTDOWN_HOOK")) {
      try {
        // Looked up by reflection; if the runtime lacks addShutdownHook, the exception is caught
        // below and only logged at debug level.
        Method shutdownHook=Runtime.class.getMethod("addShutdownHook", new Class[]{Thread.class});
        Object hook = new Thread() {
          public void run() {
              setName("Shutdown");
              org.mortbay.util.Log.event("Shutdown hook executing");
              
              // The heartbeat file is removed first, so a restart within a minute does not find it
              // in externalServerPresent and report this process as another server.
              File file = new File(PersistableMulticastReceiver.SERIALIZED_MULTICAST_FILE);
              file.delete();
              
              try {
              	Server.stopJetty();
              }
              catch(Exception e) {
                Code.warning(e);
              }
              try {
                // One-second pause after shutdown; an interrupt is only warned.
                Thread.sleep(1000);
              }
              catch(Exception ee){
                  
                Code.warning(ee);}
        }};
        shutdownHook.invoke(Runtime.getRuntime(),new Object[]{hook});
      }
      catch(Exception e) { Code.debug("No shutdown hook in JVM ",e); }
    }
  }

  /* ------------------------------------------------------------ */
  /** Construct a Server from a configuration file name.
   */
  private Server(String configFileName)
      throws IOException {
    // These XML-driven constructors skip init, so they add no listener, web application or
    // shutdown hook.
    super(configFileName);
  }

  /* ------------------------------------------------------------ */
  /** Construct a Server from a configuration URL.
   * @param configUrl A file containing the extended configuration XML.
   */
  private Server(URL configUrl)
      throws IOException {
    super(configUrl);
  }

  /* ------------------------------------------------------------ */
  /** Construct a Server from a configuration resource.
   * @param config A resource referring to an XML configuration file.
   */
  private Server(Resource config)
      throws IOException {
    super(config);
  }

  /**
   * Any exception, including a ConfigException rethrown by startConfigServer, ends the JVM with
   * status 1.
   */
  public static void main(String[] args) {
    try {
      // Use ConfigStopper to cleanly stop the server
      Thread _pmStopper = new ConfigStopper();

      _pmStopper.start();

      startConfigServer();
    } catch (Exception e) {
		log.debug("",e);
      System.exit(1);
    }
  }

  /**
   * A ConfigException is logged as a warning and rethrown; every other exception, MultiException
   * included, is logged at debug level and swallowed, so the caller sees a normal return.
   */
  public static void startConfigServer() throws ConfigException, MultiException {
    try {

      	FRPGlobals globalConstants = FRPGlobals.getInstance();
      	log.debug("Version " + globalConstants.getAppVersion());

      	FRPRuntime.adaptOldConfig();
      	// The alert does not end startup; the server starts even without the helper.
      	if (!PersistableMulticastReceiver.isHelperRunning()) {
        	String alertMsg = "Please start the Helper first"; 
			Platform.showAlert(log, alertMsg, true);
      	}

      	Server httpServer = Server.getInstance();

      	// Warn if another management server is already announcing itself
      	String extSrvrURLs = null;
      	// Checked before start, so the warning comes before this server begins listening; startup
      	// continues either way.
      	extSrvrURLs = httpServer.externalServerPresent();
      	
      	if (extSrvrURLs != null) {
      		String alertMsg = "Another management server is active on the network\nat one of these URLs: " + extSrvrURLs;
			Platform.showAlert(log, alertMsg, true);
      	}
	
    	Configurator.getInstance().refreshConsoleHostName();
      	// Fire up the server
      	httpServer.start();
		
		String strApplicationType = null;
		// Any application type other than ALMEVAN_FRP is logged as S2S.
		if(Configurator.getInstance().getApplicationType().equals("ALMEVAN_FRP")){
			strApplicationType = "FRP";
		}else{
			strApplicationType = "S2S";
		}

		log.info(strApplicationType + " Configuration Server started");

	      	// The collector starts only after Jetty has started.
	      	httpServer.startLiveStatusCollector();

		//Used for Autodiscovery
		if(FRPGlobals.getInstance().isAutoDiscoveryEnabled()){
	      	// The sender takes the _host and _port recorded in init.
	      	httpServer.startMulticast();
			log.info(strApplicationType + " multicast started");
		}
		
		LogCleaner logCleaner = new LogCleaner();
		logCleaner.start();
		
		// Pause of two seconds before returning.
		Utils.pause(2000);
    } catch (ConfigException ce) {
		log.warn(ce.getMessage());
		throw ce;
    } catch (Exception e) {
	log.debug("",e);
    }
  }

  private String externalServerPresent() {
	String IPP = null;
    String serializedFile = PersistableMulticastReceiver.SERIALIZED_MULTICAST_FILE;
    File file = new File(serializedFile);

    if(!file.exists())
        return null;


    // A file changed within the last 60000 ms counts as a live heartbeat: one changed 30 s ago
    // passes, one changed 90 s ago gives null.
    long nowIsAround = System.currentTimeMillis() - 60000;
    long fromFile = file.lastModified();

    if(fromFile > nowIsAround){
        // If at least a heartbeat was received, someone is alive (or almost)
        try {
            Map m = PersistableMulticastReceiver.getPacket();
            IPP = getExternalServerURLs(m);
        }
        catch(Exception e) {
            // An unreadable packet is treated as no external server.
            return null;
        }
    }

    return IPP;
  }

  private String getExternalServerURLs(Map m) {
    String returnURLs = "";
    String extHost = (String)m.get("HOST");
    String extPort = (String)m.get("PORT");
    String ip = (String)m.get("Sender_IP");
    try{
	    // With no Sender_IP the host name is resolved; if that fails, a stack trace is printed and
	    // ip stays null, which concatenation renders as "null".
	    if(ip==null){
		    InetAddress address = InetAddress.getByName(extHost);
		    ip = address.getHostAddress();
		}
    }catch(UnknownHostException e){
      e.printStackTrace();
    }

    String nameURL = "http://" + extHost + ":" + extPort + "/s2s/config/";
    String ipURL = "http://" + ip + ":" + extPort + "/s2s/config/";

    returnURLs = nameURL;
    if(ipURL!=null)
       returnURLs +=  "; "+ipURL;

    return returnURLs;
  }

  private void startLiveStatusCollector(){
      _liveStatusCollector = new LiveStatusCollector();
      _liveStatusCollector.setName("Live Status Collector thread");
      log.info("Starting Live Status Collector thread");
      _liveStatusCollector.start();
  }

  private void startMulticast() {
	_sender = new Sender(_host, _port);
    _sender.setName("Sender Thread");
	log.info("Starting multicast server");
    _sender.start();
  }

  /**
   * Each stop step has its own try, so a failure in one still lets the later ones run; order is
   * sender, collector, Jetty, heartbeat file, then the global singletons.
   */
  public static void stopJetty() {
    Server httpServer = Server.getInstance();
    try {
      httpServer.stopMulticast();
    } catch(Exception ee) {
        log.debug(ee.getMessage(), ee);
    }
    
    try{
    	httpServer.stopLiveStatusCollector();
    } catch(Exception ee) {
    	log.debug(ee.getMessage(), ee);
	}
    
    try {
      httpServer.stop();
    } catch(Exception e) {
      Code.warning(e);
      log.debug(e.getMessage(), e);
    }
	File file = new File(PersistableMulticastReceiver.SERIALIZED_MULTICAST_FILE);
    // delete returns false when the file is already gone too, so an absent file also costs this
    // two-second wait before the one retry.
    if(!file.delete()){
    	Utils.pause(2000);
    	file.delete();
    }
    FRPGlobals.close();
    Configurator.close();
    Utils.pause(2000);
  }
  
  /**
   * Interrupts the thread and waits a fixed two seconds rather than joining it; the field is
   * nulled either way, so a repeated call does nothing.
   */
  private void stopLiveStatusCollector() {
    if (_liveStatusCollector != null) {
      _liveStatusCollector.interrupt();
      Utils.pause(2000);
    }
    _liveStatusCollector = null;
  }

  private void stopMulticast() {
    if (_sender != null) {
      _sender.interrupt();
      Utils.pause(2000);
    }
    _sender = null;
  }

  /**
   * Reports Jetty's own started state of the singleton.
   */
  public static boolean isRunning() {
    Server _httpServer = Server.getInstance();
    return _httpServer.isStarted();
  }
}
