package net.almevan.frp.engine.tcp.server.handlers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.almevan.frp.config.browser.FileDetails;
import net.almevan.frp.config.model.ComputerMaster;
import net.almevan.frp.engine.FRPRuntime;
import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.model.AddressPort;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.security.PasswordService;

import org.junit.Test;

/** The console's calls through RPCDriver to a running node; no licence key exists. */
public class RPCHandlerTest {

    @Test
    public void nodeListsFoldersAndRefusesWhatNeedsALicence() throws Exception {
        String ip = "127.0.0.2";
        int port = NodeModel.freePort(ip);
        ComputerMaster local = NodeModel.computer(FRPRuntime.getHostname(), ip, port);
        NodeModel.write(NodeModel.model(new ComputerMaster[] {local}));
        NodeModel.listen(ip, port);
        File parent = new File("logs", "rpc-browse");
        new File(parent, "b").mkdirs();
        new File(parent, "a").mkdirs();
        new File(parent, "file.txt").createNewFile();

        AddressPort[] node = {new AddressPort(ip, port)};
        RPCDriver rpc = new RPCDriver(new TCPConnection(node, PasswordService.getInstance().encrypt(NodeModel.PASSWORD), true));
        try {
            Map params = new HashMap();
            params.put("PARENT_DIR", parent.getAbsolutePath());
            List dirs = (List) rpc.callFunction("GetDirList", params).get("DIR_LIST");
            assertEquals(2, dirs.size());
            assertEquals(new File(parent, "a").getAbsolutePath(), ((FileDetails) dirs.get(0)).getAbsPath());
            assertEquals("b", ((FileDetails) dirs.get(1)).getName());

            params.clear();
            params.put("KEY", "NO-KEY");
            Map keyEqual = rpc.callFunction("KeyEqual", params);
            assertEquals(Boolean.FALSE, keyEqual.get("EQUAL"));
            assertEquals(Boolean.FALSE, keyEqual.get("ALLOW_REPLICATION"));
            assertEquals("License key is invalid", rpc.callFunction("SetLicense", params).get("REASON"));
            assertEquals(false, new File("etc", ".key").exists());

            params.clear();
            params.put("JOBID", "J1");
            Map runNow = rpc.callFunction("RunJobNow", params);
            assertEquals(Boolean.FALSE, runNow.get("RUNNING"));
            assertEquals("License key is invalid", runNow.get("REASON"));
        } finally {
            rpc.close();
        }
    }
}
