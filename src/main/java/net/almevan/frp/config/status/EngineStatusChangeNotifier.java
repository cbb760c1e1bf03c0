/*
 * Reacts to server online and offline changes by updating every job on each connection that
 * involves the server. On offline it rewrites each job's status text as source or destination
 * unavailable, depending on whether the server is computer A or computer B of the connection. On
 * online it contacts each affected job's initiating computer over a TCP RPC connection and either
 * restarts the job with RunJobNow or asks for its status with SendJobStatus. EngineStatusManager
 * calls these methods while holding its own lock, so the network calls here block that manager.
 */
package net.almevan.frp.config.status;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.web.JobStatus;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;
import net.almevan.util.DateHolder;

public class EngineStatusChangeNotifier implements EngineStatusChangeListener {
	private Log log = Log.getLogFor(getClass());
	
	/**
	 * Edits the map returned by JobStatus.getJobStatus in place; later callers see the new text
	 * only if that map is the one JobStatus keeps cached, because an uncached lookup returns a
	 * freshly built map.
	 */
	public void serverOffline(String server) {
		log.debug("Received signal that server " + server + " is offline");
		
		Model model = ModelFactory.getInstance().getModel();
		Enumeration connections = model.enumerateConnection();
		while (connections.hasMoreElements()) {
			Connection connection = (Connection)connections.nextElement();
			if (connection.getComputerAID().equals(server)) {
				Enumeration jobs = connection.enumerateJob();
				while (jobs.hasMoreElements()) {
					Job job = (Job)jobs.nextElement();
					String jobID = job.getJobID();
					JobStatus jobStatus = JobStatus.getInstance();
					Map status = jobStatus.getJobStatus(jobID);
					status.put(JobStatus.STATUS_KEY, "Source server is unavailable");
				}
			} else if (connection.getComputerBID().equals(server)) {
				Enumeration jobs = connection.enumerateJob();
				while (jobs.hasMoreElements()) {
					Job job = (Job)jobs.nextElement();
					String jobID = job.getJobID();
					JobStatus jobStatus = JobStatus.getInstance();
					Map status = jobStatus.getJobStatus(jobID);
					status.put(JobStatus.STATUS_KEY, "Destination server is unavailable");
				}				
			}
		}
	}

	public void serverOnline(String server) {
		log.debug("Received signal that server " + server + " is back online");

		Model model = ModelFactory.getInstance().getModel();
		Enumeration connections = model.enumerateConnection();
		while (connections.hasMoreElements()) {
			Connection connection = (Connection)connections.nextElement();
			
			if (!server.equals(connection.getComputerAID()) && !server.equals(connection.getComputerBID())) {
				continue;
			}
			Enumeration jobs = connection.enumerateJob();
			while (jobs.hasMoreElements()) {
				Job job = (Job)jobs.nextElement();
				String initiatorComputerID = connection.getComputerAID();
				String initiatorLanID = connection.getLan1ID();
				// The initiator is computer A on LAN 1 unless whoConnects is B in any case, which
				// makes it computer B on LAN 2; the RPC goes to the initiator even when the server
				// that came online is the other end.
				if (connection.getWhoConnects().equalsIgnoreCase("B")) {
					initiatorComputerID = connection.getComputerBID();
					initiatorLanID = connection.getLan2ID();
				}		
				ComputerMaster remoteComp = FRPRuntime.getComputerMaster(initiatorLanID, initiatorComputerID);
				Configurator configurator = Configurator.getInstance();
				AddressPort[] address_ports = configurator.getConnectionIPPort(remoteComp);
				String password = remoteComp.getPassword();
				TCPConnection tcpConnection = null;
				try {
					tcpConnection = new TCPConnection(address_ports, password, true);
					RPCDriver rpc = new RPCDriver(tcpConnection);
					Map rpc_params = new HashMap();
					rpc_params.put("JOBID", job.getJobID());

					JobDailySchedule dailySchedule = job.getJobDailySchedule();
					DateHolder dateHolder = new DateHolder(dailySchedule.getInterval());
					int hour = Integer.parseInt(dateHolder.getHourInDay());
					int min = Integer.parseInt(dateHolder.getMinute());
					// Example: a REPEAT schedule whose interval yields hour 0 and minute 0 takes
					// the RunJobNow path, while any other frequency or a nonzero hour or minute
					// only requests the status.
					boolean everyDamnMinuteJob = 
						dailySchedule.getRunFrequency().equals("REPEAT") && hour == 0 && min == 0;
					if (everyDamnMinuteJob) {
						// for right now everyDamnMinuteJob is treated as a special case
						Map result = rpc.callFunction("RunJobNow", rpc_params);
						// A missing RUNNING entry makes this throw, and the catch below logs it.
						if (((Boolean)result.get("RUNNING")).booleanValue() == true) {
							log.debug("Job " + job.getJobName() + " has been restarted");
							Map status = new HashMap();
							status.put(JobStatus.STATUS_KEY, "Initializing");
							status.put(JobStatus.NEXT_REPL_KEY, "");
							JobStatus.getInstance().setStatus(job.getJobID(), status);
						} else {
							log.warn("Job " + job.getJobName() + " cannot be restarted");
						}
					} else {
						rpc.callFunction("SendJobStatus", rpc_params);
					}
					rpc.close();
				} catch (Exception exception) {
					log.error(exception.getMessage());
				} finally {
					if (tcpConnection != null) tcpConnection.close();
				}
			}
		}
	}
}
