/*
 * Runs a replication node's main loop. Loading the class logs platform properties, sets a random
 * runtime cookie and forces NativeLibLoader to load. run starts the embedded JMS service and, off
 * Windows, the /proc change reader when real-time replication is on, waits for multicast discovery
 * when enabled, then starts the model-fetch, status, email, log-cleaning and log-sending workers.
 * It then polls every three seconds until a stop is requested, and on exit stops all jobs, the JMS
 * service and the global configuration.
 */
package net.almevan.frp.engine;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.model.CompAdapterDtl;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.multicast.receiver.ActionHandler;
import net.almevan.frp.config.multicast.receiver.FetchModelThread;
import net.almevan.frp.config.multicast.receiver.Receiver;
import net.almevan.frp.config.multicast.receiver.StatusSender;
import net.almevan.frp.engine.email.EmailNotifierThread;
import net.almevan.frp.engine.log.LogCleaner;
import net.almevan.frp.engine.log.LogSender;
import net.almevan.frp.engine.model.AppInfo;
import net.almevan.frp.engine.model.FRPJob;
import net.almevan.frp.engine.replication.JobLauncher;
import net.almevan.frp.engine.tcp.server.Listener;
import net.almevan.frp.engine.utils.JNITrackFactory;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.stopper.EngineStopper;
import net.almevan.log.Log;
import net.almevan.util.Platform;
import net.almevan.util.io.ProcFSChangeReader;

public class Engine implements Runnable {

	/**
	 * Static, so it is shared by the singleton and by the separate Engine that main creates with
	 * new.
	 */
	private static boolean is_running = false;
	
	private static Log log = Log.getLogFor(Engine.class);

	private static Engine _engineMain = null;

	/**
	 * Filled by the ternary below; Class.forName runs NativeLibLoader's static initializer, which
	 * does the actual library loading.
	 */
	static Class nativeLibLoaderClass;

	static {
		
		Platform.dumpProperties(log, true);
		
		int cookie = (new Random()).nextInt();
		FRPRuntime.setCookie(cookie);

		// forces initialization of NativeLibLoader, which loads the native libraries
		(nativeLibLoaderClass == null ? nativeLibLoaderClass = classForName("net.almevan.frp.engine.NativeLibLoader") : nativeLibLoaderClass).getClass();

	}
	
	public static synchronized Engine getInstance() {
	
		if (_engineMain == null) {		
			_engineMain = new Engine();
		} 
			
		return _engineMain;
	
	}
	
	private Engine() {	
	}
	
	public void stop() {
		FRPRuntime.requestStop();
	}
	
	public boolean isRunning() {
		return is_running;
	}
		
	/**
	 * Only logs the name of a feature the JNI tracker reports as failed; a null, empty or blank
	 * name returns silently.
	 */
	public static void recover() {
		String failedFeature = JNITrackFactory.getInstance().getFailedFeature();
		if (failedFeature == null || failedFeature.trim().equals(""))
			return;
		log.error("FRP module " + failedFeature + " will be disbaled since it previously caused FRP to crash.");
	}
	
	/**
	 * Each step logs its failure and continues, so run goes on even without the driver or the log
	 * tables.
	 */
	private static void registerJDBCDriver() {
		
		try {
			Class.forName("org.hsqldb.jdbcDriver");
		} catch (Exception ex) {
			log.error("ERROR: failed to load HSQLDB JDBC driver: " + ex.getMessage());
		}
		
		try {
			LogSender.createTables();
		} catch (Exception ex) {
			log.error("ERROR: failed to create the tables of logs/db/frp_engine.db: " + ex.getMessage());
		}
		
	}
	
	public void run() {
		
		if (is_running) {
			return;
		}
		
		is_running = true;
		
		try {
			
			Utils.pause(5000);
			
			FRPGlobals params = FRPGlobals.getInstance();
			
			log.info( "Version " + params.getAppVersion());
			log.info( "Replication Engine started");
			
			// A node whose runtime did not initialise stops here; the exception lands in the
			// Throwable catch below, so the shutdown steps still run.
			if (!FRPRuntime.isInited()) {
				String type = "";
				if (Configurator.getInstance().getApplicationType().equals("ALMEVAN_FRP")) {
					type= "FRP";
				}else {
					type= "S2S";
				}
				
				throw new Exception("Could not start " + type + " node");
			}
			
			AppInfo appInfo = AppInfo.getInstance();
			log.info("" + appInfo.getStatus());

			registerJDBCDriver();
			
			// Any failure here turns real-time replication off instead of stopping the engine;
			// passing false records the error without allowing recovery.
			if (FRPRealTimeRuntime.isRealTimeReplEnabled()) {
				try {
					
					EmbeddedJMSService mqService = EmbeddedJMSService.getInstance();
					mqService.run();
											
					if (!Platform.isWindows()) {
						ProcFSChangeReader procfs = ProcFSChangeReader.getInstance();
						procfs.start();
					}
				} catch (Exception ex) {
					log.error("Failed to start embedded MQ service, reason: " + ex.getMessage());
					FRPRealTimeRuntime.realtimeRuntimeError(false);
					log.error( "Real-time replication is disabled");
				}
			}			
			
			if (FRPGlobals.getInstance().isAutoDiscoveryEnabled()) {
				
				try {
					Receiver mc = new Receiver();
					mc.addListener(new ActionHandler());
					mc.execute();
				} catch (Exception ex) {
					// Any exception from the receiver is treated as one already running and does
					// not stop startup.
					log.warn("Multicast receiver already running");
				}
				
				// Waits the configured delay plus 5000, e.g. a delay of 10000 gives a pause of
				// 15000, so discovery can answer before the model is fetched.
				long delay = ConfigurationFactory.getInstance().getConfiguration().getMulticast().getDelay();
				Utils.pause(delay + 5 * 1000);
				
			}
			
			FetchModelThread fetchModelThread = new FetchModelThread();
			fetchModelThread.start();

			StatusSender statusSender = new StatusSender();
			statusSender.start();
			 
			EmailNotifierThread emailNotifierThread = new EmailNotifierThread();
			emailNotifierThread.start();
			
			LogCleaner logCleaner = new LogCleaner();
			logCleaner.start();		
			
			LogSender logSender= new LogSender();
			logSender.start();		
		
			// Starts at 0, so the first real-time error seen triggers recovery on that same pass.
			long lastRealtimeRecovery = 0;
			Thread recoveryThread = null;
			
			while (!FRPRuntime.isStopRequestPending()) {
	
				Utils.pause(3000);
				
				// Recovery starts at most once per 300000 ms; a previous recovery thread is
				// interrupted and given a 10 s pause before a new one starts.
				if (FRPRealTimeRuntime.isRealtimeRuntimeError() && (System.currentTimeMillis() - lastRealtimeRecovery> 5 * 60 * 1000L)) {
					
					if (recoveryThread != null) {
						recoveryThread.interrupt();
						Utils.pause(10 * 1000);
					}

					recoveryThread = new RealtimeRecovery();
					recoveryThread.start();
					
					lastRealtimeRecovery = System.currentTimeMillis();
				} 
				
				FRPRuntime.refresh_model();
				
				ComputerMaster local_computer = FRPRuntime.getLocalComputerMaster();
				// With no local computer in the model the rest of the pass is skipped; the loop
				// still pauses and retries.
				if (local_computer == null)
					continue;
				
				
				CompAdapterDtl[] local_adapter = local_computer.getCompAdapterDtl();				
				for (int i = 0; i < local_adapter.length; i++) {
					int port = local_adapter[i].getPort();
					String ip_address = local_adapter[i].getIPAddress();
					
					// Called again for each local adapter on every pass, so adapters added to the
					// model are picked up.
					Listener.startListening(ip_address,port);
				}			
				
				ModelFactory model_factory = ModelFactory.getInstance(false);
				if (model_factory == null)
					continue;
				

				// Jobs flagged dontRun are removed from the returned list through the iterator;
				// every other job is handed to JobLauncher on every pass.
				List job_list = FRPRuntime.getJobs(local_computer);
				
				Iterator i = job_list.iterator();				
				while (i.hasNext()) {
					FRPJob frp_job = (FRPJob) i.next();	
					if (frp_job.dontRun()) {
						i.remove();
						continue;
					}
					
					JobLauncher.startJob(frp_job);
							
					}
							
				
			}
		} catch (Throwable ex) {
			// Catching Throwable means errors as well as exceptions end the loop and fall through
			// to the shutdown sequence.
			log.debug("", ex);
		}
		

		log.debug( "Replication Engine stopping");
		
		JobLauncher.stopAllJobs();
			
		EmbeddedJMSService.destory();
		
		log.info( "Replication Engine stopped");	
			
		FRPGlobals.close();
		Configurator.close();
		// Resetting the stop request and is_running lets run be entered again.
		FRPRuntime.clearStop();

		is_running = false;
		
	}


	/**
	 * Order matters: report a previously failing feature, load native libraries, start the
	 * stopper, register the shutdown hook, then block in run on this thread.
	 */
	public static void main(String[] args) {

		recover();
		
		(nativeLibLoaderClass == null ? nativeLibLoaderClass = classForName("net.almevan.frp.engine.NativeLibLoader") : nativeLibLoaderClass).getClass();
		
		Thread stopper = new EngineStopper();
		stopper.start();
		
		Engine obj = new Engine();

		EngineShutdownHook shutdownHook = new EngineShutdownHook(obj);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		
		obj.run();
				
	}

	/**
	 * Wraps the checked ClassNotFoundException in an error so the lookup can sit inside field
	 * initializers and expressions.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	
}
