/*
 * Runs a standalone helper that listens for multicast packets and serializes each packet's
 * key/value map to a fixed file, so getPacket can later read back the most recent one. main first
 * probes a loopback port to refuse a second running instance. It then starts a stopper thread,
 * waits two seconds, and starts a Receiver with an instance of this class as its listener. The
 * file path and the probe socket are static state shared by all methods.
 */
package net.almevan.frp.config.multicast.receiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.frp.stopper.HelperStopper;
import net.almevan.log.Log;

/**
 * All multicast packets received by the multicast receiver program will be written by this class
 * to a file (./etc/multicast.ser) from which they can be read later.
 */
public class PersistableMulticastReceiver implements MulticastReceiver {

	public static String SERIALIZED_MULTICAST_FILE = "./etc/multicast.ser";

	public static int HELPER_STOP_PORT = FRPGlobals.getInstance().getHelperStopPort();

	private static Log log = Log.getLogFor(PersistableMulticastReceiver.class);

	private static ServerSocket lockSocket;

	public PersistableMulticastReceiver() throws Exception {
		super();
		log.info("Serialized multicast packets will be written to " + SERIALIZED_MULTICAST_FILE);
	}

	public synchronized static boolean isHelperRunning() {
		return isAppRunning(true);
	}

	/**
	 * Singleton ensurer
	 */
	synchronized private static boolean isAppRunning(boolean closeAfter) {
		try {
			log.info("Helper port is " + HELPER_STOP_PORT);
			lockSocket = new ServerSocket(HELPER_STOP_PORT, 1, InetAddress.getByName("127.0.0.1"));
			log.info("Helper: " + lockSocket + " isBound " + lockSocket.isBound());
			// With closeAfter true, the probe releases the port at once, so the check itself never
			// keeps it bound.
			if (closeAfter) {
				lockSocket.close();
				lockSocket = null;
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
			// Any failure, not only a port already in use, is reported as "running".
			return true;
		}

		return false;
	}

	/**
	 * Save the information in the multicast packet to a file.
	 */
	public synchronized boolean handleRequest(Map map)

	{
		String senderIP = (String) map.get("Sender_IP");
		ObjectOutputStream oos = null;
		try {
			// Each call truncates the file, so it holds only the latest map. The method is
			// synchronized because several receiver threads share this listener.
			oos = new ObjectOutputStream(new FileOutputStream(SERIALIZED_MULTICAST_FILE));
			oos.writeObject(map);
		} catch (Exception e) {
			log.error(e.getMessage());
			log.debug("", e);
			// The finally block still runs after this return, so the "Received" debug line is
			// logged even when the write failed.
			return false;
		} finally {
			if (oos != null) {
				try {
					oos.flush();
					oos.close();
				} catch (IOException e1) {
					log.error(e1.getMessage());
					log.debug("", e1);
				}
			}
			log.debug("Received multicast packet from Configuration Server");
		}

		return true;
	}

	/**
	 * Gets the Map that was received by the multicast receiver and serialized to a file
	 * 
	 * @return the serialized Map from the multicast packet
	 */
	public static Map getPacket() {
		Map retVal = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(SERIALIZED_MULTICAST_FILE);
			ois = new ObjectInputStream(fis);
			// Returns null if the file is missing or unreadable; the error is logged, not thrown.
			retVal = (Map) ois.readObject();
		} catch (Exception e) {
			log.error(e.getMessage());
		} finally {
			// Closing the object stream also closes the file stream, which is closed directly only
			// when the object stream was never created.
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fis != null) {
				Utils.closeInStream(fis);
			}
		}

		return retVal;
	}

	/**
	 * Starts the PersistableMulticastReceiver app.
	 */
	public static void main(String[] args) {
		try {

			// A detected instance ends up in the catch below, so no stopper or receiver threads
			// are started.
			if (isHelperRunning()) {
				throw new Exception("Helper is already running");
			}

			Thread stopper = new HelperStopper();
			stopper.start();

			Thread.sleep(2000);

			Receiver receiver = new Receiver();
			receiver.addListener(new PersistableMulticastReceiver());
			receiver.execute();

			log.info("Configuration Server Helper started...");
		} catch (Exception e) {
			log.error("Configuration Server Helper may already be running");
			log.debug("", e);
		}
	}
}
