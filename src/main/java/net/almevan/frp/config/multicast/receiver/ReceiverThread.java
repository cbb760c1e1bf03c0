package net.almevan.frp.config.multicast.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.almevan.frp.engine.FRPRuntime;
import net.almevan.log.Log;

/**
 * Represents multicast receiver thread.
 */
public class ReceiverThread extends Thread {
	private static Log log = Log.getLogFor(ReceiverThread.class);

	private static final int BUFFER_SIZE = 512;

	private boolean first_time = true;
	private volatile boolean _stop = false;
	private MulticastSocket multicastSocket = null;
	private InetAddress inetAddress = null;

	List listeners = null;

	/**
	 * Creates a multicast receiver thread in a given thread group, with
	 * a given name, that
	 * notifies listeners of multicast events on the interface at a specified
	 *  multicast address/port.
	 *
	 * @param listeners the list of listeners that receive multicast events 
	 */
	public ReceiverThread(
		ThreadGroup thread_group,
		String thread_name,
		List listeners,
		InetAddress interface_addr,
		String groupAddress,
		int port) {

		super(thread_group, thread_name);
		this.listeners = listeners;

		try {
			multicastSocket = new MulticastSocket(port);
			inetAddress = InetAddress.getByName(groupAddress);
			multicastSocket.setInterface(interface_addr);
			multicastSocket.joinGroup(inetAddress);
		} catch (IOException e) {
			log.debug(e.toString());
		}
	}

	/**
	 * Schedules the thread to be stopped.
	 */
	public void interrupt() {
		_stop = true;
		super.interrupt();
	}

	/**
	 * Receives multicast packets and passes replication packets to the listeners.
	 */
	public void run() {
		try {
			DatagramPacket dp = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
			log.info(
				"Multicast receiver ready "
					+ inetAddress.toString()
					+ " "
					+ multicastSocket.getInterface());

			while (!FRPRuntime.isStopRequestPending() && !_stop) {
				multicastSocket.setSoTimeout(2000);

				String data = null;
				try {
					multicastSocket.receive(dp);
				} catch (SocketTimeoutException ste) {
					continue;
				}

				try {
					data = new String(dp.getData(), dp.getOffset(), dp.getLength()).trim();
					if (data == null || data.length() == 0) {
						continue;
					}
				} catch (Exception e) {
					continue;
				}

				String source_ip = dp.getAddress().getHostAddress();

				if (first_time) {
					String neat = data;
					if (data != null) {
						neat = data.replace(';', ' ');
					}
					log.info("Received multicast message from configuration server: " + neat);
					log.debug("Source IP " + source_ip);
					first_time = false;
				}

				Map replicationData = new HashMap();
				replicationData.put("Sender_IP", source_ip);

				parseData(data, replicationData);

				String senderID = (String) replicationData.get("Sender_ID");
				if (senderID != null && senderID.equals("REPL_PKT")) {
					for (Iterator iterListeners = listeners.iterator(); iterListeners.hasNext();) {
						final MulticastReceiver multicastReceiver = (MulticastReceiver) iterListeners.next();

						multicastReceiver.handleRequest(replicationData);
					}
				}
			}
		} catch (Exception e) {
			log.debug("", e);
		} finally {
			if (multicastSocket != null) {
				try {
					multicastSocket.leaveGroup(inetAddress);
				} catch (Exception e) {
					log.debug(e.toString());
				}
				multicastSocket.close();
			}
		}
		log.info("Multicast Receiver stopped");
	}

	/**
	 * Parses the multicast messages from the configuration server, made of key=value pairs
	 * separated by ';', and stores every pair in the given map.
	 * 
	 * @param data the multicast messages from the configuration server
	 * @param replicationData The map to store the associated key value pairs
	 */
	public static void parseData(String data, Map replicationData) {
		try {
			StringTokenizer pairTokenizer = new StringTokenizer(data, ";");

			while (pairTokenizer.hasMoreTokens()) {
				String pair = pairTokenizer.nextToken(";");
				StringTokenizer valueTokenizer = new StringTokenizer(pair, "=");

				if (!valueTokenizer.hasMoreTokens()) {
					continue;
				}
				String key = valueTokenizer.nextToken("=");
				if (!valueTokenizer.hasMoreTokens()) {
					continue;
				}
				String value = valueTokenizer.nextToken("=");

				replicationData.put(key.trim(), value.trim());
			}
		} catch (Exception e) {
			log.debug("Spurious multicast message received and ignored");
		}
	}

}
