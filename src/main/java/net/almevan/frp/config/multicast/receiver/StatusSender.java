package net.almevan.frp.config.multicast.receiver;

import java.net.URL;
import java.util.Vector;

import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

/**
 * Status sender thread
 */
public class StatusSender extends Thread {
	private boolean stop_requested = false;
	private Log log = Log.getLogFor(getClass());
	private static Vector requests = new Vector();

	public StatusSender() {
		super();
		setName("StatusSender");
	}

	/**
	 * Adds a replication status to the <CODE>Thread</CODE> so that it is communicated to the configuration 
	 * server by the <CODE>Thread</CODE>
	 * 
	 * @param comp1_id The configuration object ID of the first computer
	 * @param comp2_id The configuration object ID of the second computer
	 * @param job_id the configuration object ID of the job that is being replicated
	 * @param status The status of the replication
	 * @param next_repl_time The time at which the job will next replicate
	 */
	public static synchronized void addStatus(

	String comp1_id,

	String comp2_id,

	String job_id,

	String status,

	String next_repl_time) {

		if (status == null) {
			return;
		}

		String request =
			"ComputerAID="
				+ comp1_id
				+ "&ComputerBID="
				+ comp2_id
				+ "&JobID="
				+ job_id
				+ "&"
				+ "STATUS"
				+ "="
				+ status
				+ "&"
				+ "NEXT_REPL"
				+ "="
				+ next_repl_time;
		requests.add(request);
	}

	public void run() {
		while (!FRPRuntime.isStopRequestPending() && !stop_requested) {
			try {
				if (requests.size() > 0) {
					log.debug("Status: " + requests.size());
					// At most 10 status at a time
					for (int i = 0; i < 10; i++) {
						String request = (String) requests.remove(0);
						if (false == sendStatus(request)) {
							requests.add(0, request);
							break;
						}
					}
				}
				if (requests.size() > 250) {
					// Too many to keep in memory. Discard
					requests.clear();
					log.debug("Too many status objects in queue. Clearing.");
				}
				sleep(2 * 1000);
			} catch (ArrayIndexOutOfBoundsException ae) {
			} catch (Exception e) {
				if (e instanceof InterruptedException)
					break;
				log.debug("", e);
			}
		}
	}

	private boolean sendStatus(String request) {
		try {
			ConfigurationServer configurationServer = ConfigurationServer.getInstance();
			String host = configurationServer.getHost();
			int port = configurationServer.getPort();
			String ip_address = configurationServer.getIpAddress();

			if (host == null && ip_address == null) {
				throw new Exception("Config server can not be reached. Will try later.");
			}

			String protocol = ConfigurationServer.getInstance().getProtocol();
			URL url_host = new URL(protocol, host, port, "/s2s/config/ServerStatus.do");
			URL url_ip = new URL(protocol, ip_address, port, "/s2s/config/ServerStatus.do");
			URL[] url = { url_ip, url_host };

			String response = HTTPPost.doPost(request, url);

			if (response == null) {
				throw new Exception("Could not connect to config server. Will try later.");
			}

			log.debug("Status sent " + request.replace('&', ' '));
		} catch (Exception e) {
			log.debug(e.toString());
			Utils.pause(3 * 1000);
			return false;
		}

		return true;
	}

	public void interrupt() {
		stop_requested = true;
		super.interrupt();
	}
}
