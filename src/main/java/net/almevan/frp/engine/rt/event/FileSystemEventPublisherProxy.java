package net.almevan.frp.engine.rt.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

public class FileSystemEventPublisherProxy {

	private Log log = Log.getLogFor(getClass());
	private String jobID;
	private String rootDir;
	private String key;
	private RPCDriver rpcDriver;
	/**
	 * Shared by every call together with rpcResult; each method clears it first so parameters from
	 * the previous call are not sent along.
	 */
	private Map rpcParams = new HashMap();
	private Map rpcResult = null;

	public FileSystemEventPublisherProxy(TCPConnection tcpConnection, String jobID, String rootDir) throws Exception {
		this.rootDir = rootDir;
		this.jobID = jobID;

		this.rpcDriver = new RPCDriver(tcpConnection);
		rpcParams.put("JOB_ID", jobID);
		rpcParams.put("ROOT_DIR", rootDir);
		rpcResult = rpcDriver.callFunction("GetInstanceFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);

		// Every later call depends on this key, which is why construction fails outright when the
		// remote side reports an exception.
		this.key = (String) rpcResult.get("KEY");
	}

	public void start() throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcResult = rpcDriver.callFunction("StartFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void stop() throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcResult = rpcDriver.callFunction("StopFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void addFileToIgnore(String path) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("PATH", path);
		rpcResult = rpcDriver.callFunction("AddIgnoreToFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	/**
	 * The list and single-path overloads call the same remote function, differing only in whether
	 * PATH or PATHS is sent; addDirToIgnore sends DIR instead.
	 */
	public void addFileToIgnore(List paths) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("PATHS", paths);
		rpcResult = rpcDriver.callFunction("AddIgnoreToFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void addDirToIgnore(String path) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("DIR", path);
		rpcResult = rpcDriver.callFunction("AddIgnoreToFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void removeFileToIgnore(String path) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("PATH", path);
		rpcResult = rpcDriver.callFunction("RemoveIgnoreFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	/**
	 * GRACE is sent only by the two-argument overloads; the one-argument forms leave it out of the
	 * parameters.
	 */
	public void removeFileToIgnore(String path, boolean grace) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("PATH", path);
		rpcParams.put("GRACE", new Boolean(grace));
		rpcResult = rpcDriver.callFunction("RemoveIgnoreFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void removeFileToIgnore(List paths) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("PATHS", paths);
		rpcResult = rpcDriver.callFunction("RemoveIgnoreFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void removeDirToIgnore(String path) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("DIR", path);
		rpcResult = rpcDriver.callFunction("RemoveIgnoreFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void removeDirToIgnore(String path, boolean grace) throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcParams.put("DIR", path);
		rpcParams.put("GRACE", new Boolean(grace));
		rpcResult = rpcDriver.callFunction("RemoveIgnoreFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public void clearIgnores() throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcResult = rpcDriver.callFunction("ClearIgnoresFromFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	/**
	 * Asks the remote side to discard the publisher named by key; the TCP connection itself is not
	 * closed here.
	 */
	public void destroy() throws Exception {
		rpcParams.clear();
		rpcParams.put("KEY", key);
		rpcResult = rpcDriver.callFunction("DestroyFSEventPublisher", rpcParams, true);

		// see if we have an exception
		String e = (String) rpcResult.get("EXCEPTION");
		if (e != null)
			throw new Exception(e);
	}

	public String getRootDir() {
		return rootDir;
	}

	public String getJobID() {
		return jobID;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Manual harness: connects to a host and port, starts the remote publisher for a root
	 * directory, waits 30 minutes (1000 * 60 * 30 ms), then stops it without destroying it.
	 */
	public static void main(String[] args) throws Exception {
		TCPConnection tcpConnection = null;
		// The address arguments are used only when at least two are given; the root directory
		// needs a third.
		AddressPort address = new AddressPort(args.length > 1 ? args[0] : "192.168.0.100", args.length > 1 ? Integer.parseInt(args[1]) : 9200);
		AddressPort[] addresses = { address };
		tcpConnection = new TCPConnection(addresses, "", true);

		String jobId = "job_19191919";
		String rootDir = args.length > 2 ? args[2] : "c:\\test\\target";
		FileSystemEventPublisherProxy publisherProxy = new FileSystemEventPublisherProxy(tcpConnection, jobId, rootDir);
		publisherProxy.start();

		Thread.sleep(1000 * 60 * 30);

		publisherProxy.stop();
	}

	public RPCDriver getRPCDriver() {
		return rpcDriver;
	}

}
