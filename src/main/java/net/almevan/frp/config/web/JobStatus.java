/*
 * Singleton cache of per-job status maps, each holding a STATUS text and a NEXT_REPL value, stored
 * under the key J plus the job ID. getJobStatus returns the cached map, or when none exists it
 * builds a temporary one from the model and EngineStatusManager. That map says source or
 * destination unavailable when that end is offline; otherwise it says Initializing and an RPC asks
 * the job's initiating computer to send its status. setStatus replaces a job's cached map whole,
 * and EngineStatusChangeNotifier uses it after restarting a job. The initiator and destination
 * come from the connection holding the job and its whoConnects setting.
 */
package net.almevan.frp.config.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.config.model.Connection;
import net.almevan.frp.config.model.Job;
import net.almevan.frp.config.model.Model;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.config.status.EngineStatusManager;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

public class JobStatus {
	Log log = Log.getLogFor(getClass());
	public static final String NEXT_REPL_KEY = "NEXT_REPL";
	public static final String STATUS_KEY = "STATUS";
	
	private final static String JOB = "J";

	private static JobStatus _status = null;
	
	private Map statusMap = new HashMap();
	
	private JobStatus() {
	}
	
	public synchronized static JobStatus getInstance() {
		if (null == _status) {
			_status = new JobStatus();
		}
		return _status;
	}
	
	/**
	 * Only the cache lookup is locked; a built fallback map is not cached, so each uncached call
	 * while both ends are online sends another SendJobStatus RPC on the caller's thread.
	 */
	public Map getJobStatus(String jobID) {
		Map status;
		synchronized (this) {
			status = (Map)statusMap.get(new StringBuffer().append(JOB).append(jobID).toString());
		}
		if (null == status) {
			// A job absent from the model gives null for both ends, which isServerOnline treats as
			// offline, so the result reports the source as unavailable.
			String initiator = getInitiator(jobID);
			String destination = getDestination(jobID);
			EngineStatusManager engineStatusManager = EngineStatusManager.getInstance();
			if (engineStatusManager.isServerOnline(initiator) && engineStatusManager.isServerOnline(destination)) {
				status = new HashMap();
				status.put(STATUS_KEY, "Initializing");
				status.put(NEXT_REPL_KEY, "");
				// ask the initiator to send the actual job status
				updateJobStatus(jobID);
			} else if (engineStatusManager.isServerOnline(initiator) == false) {
				status = new HashMap();
				status.put(STATUS_KEY, "Source server is unavailable");
				status.put(NEXT_REPL_KEY, "");
			} else if (engineStatusManager.isServerOnline(destination) == false) {
				status = new HashMap();
				status.put(STATUS_KEY, "Destination server is unavailable");
				status.put(NEXT_REPL_KEY, "");
			}
		}
		return status;
	}

	/**
	 * Empty or A in any case selects computer A, and B selects computer B; any other value returns
	 * nothing for this job and the search continues, ending in null if no later connection
	 * matches.
	 */
	private String getInitiator(String jobID) {
		Model model = ModelFactory.getInstance().getModel();
		Enumeration connections = model.enumerateConnection();
		while (connections.hasMoreElements()) {
			Connection connection = (Connection)connections.nextElement();
			Enumeration jobs = connection.enumerateJob();
			while (jobs.hasMoreElements()) {
				Job job = (Job)jobs.nextElement();
				if (job.getJobID().equals(jobID)) {
					if (!connection.getWhoConnects().equals("") && 
						!connection.getWhoConnects().equalsIgnoreCase("A"))
					{
						if (connection.getWhoConnects().equalsIgnoreCase("B"))
							return connection.getComputerBID();
					} else {
						return connection.getComputerAID();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The destination is computer A only for B; empty, A or any other value gives computer B, so
	 * an unknown whoConnects yields a null initiator but a non-null destination.
	 */
	private String getDestination(String jobID) {
		Model model = ModelFactory.getInstance().getModel();
		Enumeration connections = model.enumerateConnection();
		while (connections.hasMoreElements()) {
			Connection connection = (Connection)connections.nextElement();
			Enumeration jobs = connection.enumerateJob();
			while (jobs.hasMoreElements()) {
				Job job = (Job)jobs.nextElement();
				if (job.getJobID().equals(jobID)) {
					if (connection.getWhoConnects().equalsIgnoreCase("B"))
						return connection.getComputerAID();
					return connection.getComputerBID();
				}
			}
		}		
		return null;
	}
	
	/**
	 * A null job ID is ignored; otherwise the whole map for the job is replaced.
	 */
	public synchronized void setStatus(String job_id, Map status) {
		if (job_id == null) return;
		statusMap.put(new StringBuffer().append(JOB).append(job_id).toString(), status);
	}
	
	/**
	 * Uses the first connection that contains the job, resolves its initiator computer and LAN the
	 * same way serverOnline does, and returns after that one attempt; errors are only logged.
	 */
	private void updateJobStatus(String jobID) {
		Model model = ModelFactory.getInstance().getModel();
		Enumeration connections = model.enumerateConnection();
		Connection connection = null;
		while (connections.hasMoreElements()) {
			connection = (Connection)connections.nextElement();
			Enumeration jobs = connection.enumerateJob();
			while (jobs.hasMoreElements()) {
				Job job = (Job)jobs.nextElement();
				if (job.getJobID().equals(jobID)) {
					String initiatorComputerID = connection.getComputerAID();
					String initiatorLanID = connection.getLan1ID();
					if (connection.getWhoConnects().equalsIgnoreCase("B")) {
						initiatorComputerID = connection.getComputerBID();
						initiatorLanID = connection.getLan2ID();
					}
					
					ComputerMaster remoteComp = FRPRuntime.getComputerMaster(initiatorLanID, initiatorComputerID);
					Configurator configurator = Configurator.getInstance();
					AddressPort[] address_ports = configurator.getConnectionIPPort(remoteComp);
					String password = remoteComp.getPassword();
					TCPConnection tcpConnection = null;
					RPCDriver rpc = null;
					try {
						tcpConnection = new TCPConnection(address_ports, password, true);
						rpc = new RPCDriver(tcpConnection);
						Map rpc_params = new HashMap();
						rpc_params.put("JOBID", jobID);
						rpc.callFunction("SendJobStatus", rpc_params);
					} catch (Exception exception) {
						log.error(exception.getMessage());
					} finally {
						if (rpc != null) {
							rpc.close();
						}
					}
					return;
				}
			}			
		}		
	}
}
