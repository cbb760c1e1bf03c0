package net.almevan.frp.engine.rt.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.log.Log;

public class FileSystemEventSubscriberProxy {

    private Log log = Log.getLogFor(getClass());

    private String jobID;

    private String rootDir;

    /**
     * Key returned by the remote node that identifies its subscriber instance in every later call.
     */
    private String key;

    private RPCDriver rpcDriver;

    /**
     * Both maps are reused by every call, which clears and refills the parameters and overwrites
     * the result, so calls on one instance must not overlap.
     */
    private Map rpcParams = new HashMap();

    private Map rpcResult = null;

    public FileSystemEventSubscriberProxy(TCPConnection tcpConnection, String jobID, String rootDir) throws Exception {

        this.rootDir = rootDir;
        this.jobID = jobID;

        this.rpcDriver = new RPCDriver(tcpConnection);

        this.rpcParams.put("JOB_ID", jobID);
        this.rpcParams.put("ROOT_DIR", rootDir);
        // Creation fails with an Exception when the remote reply holds an EXCEPTION text; no key
        // is stored in that case.
        this.rpcResult = this.rpcDriver.callFunction("GetInstanceFSEventSubscriber", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }

        this.key = (String) this.rpcResult.get("KEY");

    }

    public void start(boolean purge) throws Exception {

        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        // The purge flag is boxed because RPC parameters travel as objects in a map.
        this.rpcParams.put("PURGE", new Boolean(purge));
        this.rpcResult = this.rpcDriver.callFunction("StartFSEventSubscriber", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }
    }

    public int getEventsCount() throws Exception {

        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("CountSubscriberFSEvents", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }

        // The remote count arrives as an Integer and is unboxed; a reply without COUNT fails here
        // with a NullPointerException.
        int count = ((Integer) this.rpcResult.get("COUNT")).intValue();

        return count;
    }

    public List pullEvents() throws Exception {

        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("PullSubscriberFSEvents", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }

        // Returns the remote EVENTS list exactly as received, with no conversion or logging.
        List events = (List) this.rpcResult.get("EVENTS");

        return events;
    }

    /**
     * Remotely confirms the last pulled batch, mirroring `confirm` on the local subscriber.
     */
    public void confirm() throws Exception {
        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("ConfirmSubscriberFSEvents", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }
    }

    /**
     * Remotely reverses the last pulled batch instead of confirming it.
     */
    public void unconfirm() throws Exception {
        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("UnconfirmSubscriberFSEvents", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }
    }

    public void stop() throws Exception {

        this.log.debug("Asking remote node to cancel events subscription for <" + this.jobID + ", path="
                + this.rootDir + "> ...");

        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("StopFSEventSubscriber", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }
    }

    /**
     * Separate from `stop`: it asks the remote node to discard the subscriber identified by the
     * key.
     */
    public void destroy() throws Exception {

        this.rpcParams.clear();
        this.rpcParams.put("KEY", this.key);
        this.rpcResult = this.rpcDriver.callFunction("DestroyFSEventSubscriber", this.rpcParams, true);

        String e = (String) this.rpcResult.get("EXCEPTION");
        if (e != null) {
            throw new Exception(e);
        }
    }

    public String getRootDir() {
        return this.rootDir;
    }

    public String getJobID() {
        return this.jobID;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Manual test loop against a remote node (arguments HOST PORT [ROOT_DIR], by default
     * 192.168.0.100 9200 c:\test\target): pull, print, confirm every 3 seconds; it never exits.
     */
    public static void main(String[] args) throws Exception {

        TCPConnection tcpConnection = null;
        // Host and port are both taken from the arguments only when at least two are given; a
        // single argument is ignored, and the folder comes from the third argument.
        AddressPort address = new AddressPort(args.length > 1 ? args[0] : "192.168.0.100", args.length > 1 ? Integer.parseInt(args[1]) : 9200);
        AddressPort[] addresses = { address };
        // The connection receives an empty string and true as its last arguments.
        tcpConnection = new TCPConnection(addresses, "", true);

        String jobId = "job_19191919";
        String rootDir = args.length > 2 ? args[2] : "c:\\test\\target";

        FileSystemEventSubscriberProxy subscriberProxy = new FileSystemEventSubscriberProxy(tcpConnection, jobId,
                rootDir);
        subscriberProxy.start(false);

        while (true) {
            List events = subscriberProxy.pullEvents();
            if (events.size() != 0) {
                System.out.println("Got " + events.size() + " file system events: ");
            }
            for (int i = 0; i < events.size(); i++) {
                System.out.println(events.get(i));
            }
            subscriberProxy.confirm();
            Thread.sleep(3000);
        }

    }

}
