/*
 * Shutdown hook that requests an engine stop, waits in one-second sleeps while the stop stays
 * pending, stops the JNI tracker and sends SHUTDOWN to the engine's log database, ignoring any
 * database error.
 */
package net.almevan.frp.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import net.almevan.frp.engine.utils.JNITrackFactory;

class EngineShutdownHook extends Thread {
	
	Engine _engine = null;
	
	public EngineShutdownHook(Engine engine) {
		_engine = engine;
	}
	
	public void run() {
		
		_engine.stop();
		
		System.out.println("Shutdown hook executing");
	
		int count = 0;		
		try {
			while (FRPRuntime.isStopRequestPending()) {
				Thread.sleep(1000);
				// count is checked before it increments, so the loop gives up after 122 sleeps,
				// about two minutes.
				if (count++ > 120)
					break;
			}	
		} catch (InterruptedException ie) {	}

		JNITrackFactory.getInstance().stop();
		
		try {
	
			Connection conn = null;
			PreparedStatement stmnt = null;

			conn = DriverManager.getConnection("jdbc:hsqldb:file:logs/db/frp_engine.db", "sa", "");
			stmnt = conn.prepareStatement("SHUTDOWN");
			stmnt.execute();
			stmnt.close();
			conn.close();
		} catch (Exception ig) { }
		
		System.out.println("Shutdown hook done");
		
	}
	
}
