/*
 * Runs an OpenJMS server inside this JVM on a file-based HSQLDB store, as one lazily created
 * instance. Starting compacts the database, drops and recreates the JMS schema read from the
 * config folder, initialises the server, then stops and removes its EventManagerThread and
 * Scheduler services. Stopping asks the messaging admin to stop the server and then shuts the
 * database down. run must come first because it registers the HSQLDB driver that every later
 * connection here needs; reset chains a stop and a start.
 */
package net.almevan.frp.engine;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.util.mq.Admin;

import org.exolab.jms.server.JmsServer;
import org.exolab.core.service.ServiceManager;
import org.exolab.core.service.Serviceable;
import org.exolab.jms.tools.db.Database;
import org.exolab.jms.tools.db.RDBMSTool;

public class EmbeddedJMSService {

	private static final String QUERY_NORMALIZE_DB = "CHECKPOINT DEFRAG";

	private static final String DB_URL = "jdbc:hsqldb:file:third-party/openjms/db/events";

	/**
	 * Set by the first getInstance call; destory reads it without locking and does nothing while
	 * it is still null.
	 */
	private static EmbeddedJMSService instance = null;

	private Log log = Log.getLogFor(getClass());

	public static synchronized EmbeddedJMSService getInstance() {
		if (instance == null) {
			instance = new EmbeddedJMSService();
		}
		return instance;
	}
	private EmbeddedJMSService() {
	}

	public void run() throws Exception {

		// Registers the driver with DriverManager; startServer opens connections through DB_URL,
		// so it depends on this running first.
		Class.forName("org.hsqldb.jdbcDriver");
		startServer();
	}

	public synchronized void reset() throws Exception {
		
		Utils.pause(5000);
		
		// The admin handle is dropped while the server is down and requested again only after
		// startServer has returned, so it is obtained against the restarted server.
		stopServer();
		
		Admin.destroy();									
		
		System.gc();
		
		Utils.pause(20000);

		startServer();

		Admin.getInstance();		

	}

	/**
	 * Opens its own connection; the finally closes it even when execute throws, and the
	 * SQLException propagates out of startServer.
	 */
	private void normalizeDB() throws SQLException {
		
		Connection conn = null;
		PreparedStatement stmnt = null;

		conn = DriverManager.getConnection(DB_URL, "sa", "");
		try {
			stmnt = conn.prepareStatement(QUERY_NORMALIZE_DB);
			stmnt.execute();
			stmnt.close();
		} finally {
			conn.close();
		}

	}

	private void startServer() throws Exception {

		// Runs before the schema is rebuilt, so a database failure aborts startup before the JMS
		// server is touched.
		normalizeDB(); 
			
		// OpenJMS expands ${openjms.home} in its settings (log4j.xml); unset, it is the install folder.
		if (System.getProperty("openjms.home") == null)
			System.setProperty("openjms.home", FRPGlobals.INSTALL_DIR);
		String openJMSHome = System.getProperty("openjms.home");
		String configUrl = openJMSHome + "/config/openjms.xml";
		String schemaUrl = openJMSHome + "/config/db/schema.xml";
		
		try {
			// RDBMSTool rather than DBTool: DBTool's schema reader does not load with Castor 1.0.
			FileReader schemaReader = new FileReader(schemaUrl);
			Database schema;
			try {
				schema = Database.unmarshal(schemaReader);
			} finally {
				schemaReader.close();
			}
			RDBMSTool dbTool = new RDBMSTool(DriverManager.getConnection(DB_URL, "sa", ""));
			
			try {
				// Drop errors are swallowed so a first start with no tables still reaches create;
				// rows already in the events tables are dropped on every start.
				try {dbTool.drop(schema); } catch (Exception ex) {}			
				dbTool.create(schema);
			} finally {
				dbTool.close();
			}
			
			// init() throws where JmsServer.main would exit the JVM.
			new JmsServer(configUrl).init();
			
			// Each lookup and stop sits in its own try with an empty catch, so a service that
			// cannot be found or stopped does not abort startup.
			ServiceManager serviceMgr = ServiceManager.instance();
			Serviceable service = serviceMgr.getServiceByName("EventManagerThread");
			try {
				service.stop();
				serviceMgr.remove("EventManagerThread");	
			} catch (Exception ig) {
			}
			
			service = serviceMgr.getServiceByName("Scheduler");
			try {
				service.stop();
				serviceMgr.remove("Scheduler");	
			} catch (Exception ig) {
			}
		} catch (Exception ex) {
			// Rethrown to the caller; Engine.run reacts by disabling real-time replication.
			log.debug("", ex);
			throw ex;
		}
		

	}

	/**
	 * Never throws: an admin failure is ignored, and a database failure is logged and followed by
	 * closing the connection if it was opened.
	 */
	public void stopServer() {

		try {
			Admin.getInstance().stopServer();
		} catch (Exception Ig) {
		}
		
		Utils.pause(5000);
		
		Connection conn = null;
		try {
			PreparedStatement stmnt = null;

			conn = DriverManager.getConnection(DB_URL, "sa", "");
			stmnt = conn.prepareStatement("SHUTDOWN");
			stmnt.execute();
			stmnt.close();
			conn.close();
		} catch (Exception ig) {
			
			log.error(ig.getMessage());
			if (conn != null) {
				try { conn.close(); } catch (Exception ignored) {}
			}
		}

	}

	/**
	 * Only stops a server if getInstance was called earlier; instance stays set afterwards.
	 */
	public static void destory() {

		if (instance != null) {
			instance.log.debug("Stopping embedded JMS service");
			instance.stopServer();
		}
	}


}
