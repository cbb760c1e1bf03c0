package net.almevan.frp.config.multicast.receiver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.configuration.Group;
import net.almevan.frp.config.configuration.Multicast;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Class that initializes the multicast receiver threads.
 */
public class Receiver {
	private static Log log = Log.getLogFor(Receiver.class);
	private static ThreadGroup _threadGroup;
	private List listeners = null;
	private Group[] groups = null;

	/**
	 * Registers a <CODE>MulticastReceiver</CODE> to receive
	 * all multicast messages from the configuration server.
	 */
	public void addListener(MulticastReceiver multicastReceiver) {
		listeners.add(multicastReceiver);
	}

	/**
	 * Creates a multicast receiver. Only one receiver at a time is permitted.
	 */
	public Receiver() throws Exception {

		listeners = new ArrayList();

		if (isReceiverActive()) {
			throw new Exception("Receiver already running");
		}

		ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
		Configuration configuration = configurationFactory.getConfiguration();
		try {
			Multicast multicast = configuration.getMulticast();
			int groupCount = multicast.getGroupCount();
			groups = new Group[groupCount];
			for (int i = 0; i < groupCount; i++) {
				groups[i] = multicast.getGroup(i);
			}
		} catch (Exception exception) {
			log.debug("", exception);
		}
	}

	/**
	 * Checks if multicast receiver threads are running.
	 * 
	 * @return TRUE if one or more multicast receiver threads are active
	 */
	private boolean isReceiverActive() {
		if (_threadGroup == null)
			return false;
		if (_threadGroup.activeCount() == 0)
			return false;

		Thread[] receivers = new Thread[_threadGroup.activeCount()];
		_threadGroup.enumerate(receivers);
		for (int i = 0; i < receivers.length; i++) {
			if (receivers[i] != null && receivers[i].isAlive()) {
				String name = receivers[i].getName();
				if (name != null && name.startsWith("Receiver")) {
					log.debug("Multicast Receiver active: " + receivers[i].getName());
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Creates multicast receiver threads for a specified port and listens for replication packets.
	 * Will create a thread for every multicast address configured on every interface.
	 */
	public void execute() {
		try {

			List addr_list = Utils.getLocalAddresses();

			if (_threadGroup == null)
				_threadGroup = new ThreadGroup("Receivers");

			for (int i = 0; i < groups.length; i++) {
				Group group = groups[i];
				String groupAddress = group.getAddress();
				int port = group.getPort();
				for (Iterator it = addr_list.iterator(); it.hasNext();) {
					InetAddress inet = (InetAddress) it.next();

					String thread_name = "Receiver Thread " + i + "." + inet;
					ReceiverThread receiverThread =
						new ReceiverThread(_threadGroup, thread_name, listeners, inet, groupAddress, port);
					receiverThread.start();
				}
			}

		} catch (Exception e) {
			log.debug("", e);
		}
	}

	/**
	 * Stops all multicast receiver threads.
	 */
	public void stop() {
		if (_threadGroup == null)
			return;

		int n = _threadGroup.activeCount();
		if (n == 0)
			return;
		Thread[] receivers = new Thread[n];
		_threadGroup.enumerate(receivers);
		for (int i = 0; i < receivers.length; i++) {
			try {
				if (receivers[i] == null) {
					continue;
				}
				receivers[i].interrupt();
			} catch (Exception e) {
			}
		}

		log.debug("Stopped all multicast receivers");
	}
}
