/*
 * Each test connects a fresh RPCDriver to a node from NodeModel.startNode and closes it
 * afterwards. Calls send a parameter map by name and read named entries of the map that comes
 * back. One test lists folders and compares a licence key. The other runs delta sync in both
 * directions with the node as the remote side, both sides being folders under logs on this
 * machine.
 */
package net.almevan.frp.engine.tcp.server.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.almevan.frp.config.browser.FileDetails;
import net.almevan.frp.engine.NodeModel;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.replication.bytesync.ByteSync;
import net.almevan.frp.engine.replication.bytesync.ByteSyncOptions;
import net.almevan.frp.engine.replication.bytesync.JarsyncByteSyncImpl;
import net.almevan.frp.engine.tcp.client.RPCDriver;
import net.almevan.frp.engine.tcp.client.TCPConnection;
import net.almevan.security.PasswordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls through RPCDriver to a running node, as the console and a replicating peer make them; no licence key exists. */
public class RPCHandlerTest {

    private RPCDriver rpc;

    /**
     * Reused within a test, so keys left from one call are sent again with the next until cleared.
     */
    private Map params = new HashMap();

    @Before
    public void connect() throws Exception {
        rpc = new RPCDriver(new TCPConnection(NodeModel.startNode(), PasswordService.getInstance().encrypt(NodeModel.PASSWORD), true));
    }

    @After
    public void close() throws Exception {
        rpc.close();
    }

    @Test
    public void nodeListsFoldersAndComparesKeys() throws Exception {
        File parent = new File("logs", "rpc-browse");
        new File(parent, "b").mkdirs();
        new File(parent, "a").mkdirs();
        // The plain file must not appear, since GetDirList is expected to return only the two
        // folders.
        new File(parent, "file.txt").createNewFile();

        params.put("PARENT_DIR", parent.getAbsolutePath());
        List dirs = (List) rpc.callFunction("GetDirList", params).get("DIR_LIST");
        assertEquals(2, dirs.size());
        // a comes first although b was created first; each entry gives an absolute path and a bare
        // name.
        assertEquals(new File(parent, "a").getAbsolutePath(), ((FileDetails) dirs.get(0)).getAbsPath());
        assertEquals("b", ((FileDetails) dirs.get(1)).getName());

        params.clear();
        // With no licence key on the node, a made-up key is neither equal nor allows replication.
        params.put("KEY", "NO-KEY");
        Map keyEqual = rpc.callFunction("KeyEqual", params);
        assertEquals(Boolean.FALSE, keyEqual.get("EQUAL"));
        assertEquals(Boolean.FALSE, keyEqual.get("ALLOW_REPLICATION"));
    }

    /** Replication's dsync_upload and dsync_download, the node being the remote side. */
    @Test
    public void deltaSyncRebuildsAChangedFileBothWays() throws Exception {
        byte[] old = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run.
        new Random(5).nextBytes(old);
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        changed.write(old, 0, 1000);
        changed.write("inserted here".getBytes("US-ASCII"));           // shifts all that follows
        changed.write(old, 1000, 99000);
        changed.write(old, 110000, 90000);                              // 10000 bytes deleted
        changed.write(new byte[500]);                                   // 500 bytes overwritten
        changed.write(old, 200500, 99000);                              // old tail cut short
        // fresh is 1000 + 13 + 99000 + 90000 + 500 + 99000 = 289513 bytes. Old bytes 100000 to
        // 109999 are gone, 200000 to 200499 become zeros and the last 500 are dropped.
        byte[] fresh = changed.toByteArray();
        File local = new File("logs", "dsync-local"), remote = new File("logs", "dsync-remote");
        local.mkdirs();
        remote.mkdirs();
        Files.write(new File(local, "up.bin").toPath(), fresh);
        Files.write(new File(remote, "up.bin").toPath(), old);
        Files.write(new File(local, "down.bin").toPath(), old);
        Files.write(new File(remote, "down.bin").toPath(), fresh);
        ByteSync bsync = new JarsyncByteSyncImpl();
        ByteSyncOptions opts = new ByteSyncOptions();
        // The block size is derived from the old length and reaches both sides through opts, which
        // the node gets as DSYNC.OPTS.
        opts.setBlockSize(bsync.adaptBlockLength(old.length));
        bsync.setOptions(opts);

        // upload: the node's checksums, our delta (written where the upload would put it), its rebuild
        params.put("DSYNC.OPTS", opts);
        params.put("FILE", new File(remote, "up.bin").getAbsolutePath());
        // Checksums of the node's old copy of up.bin; both folders are on this machine, so the
        // test can write the delta into the remote one directly.
        Serializable csums = (Serializable) rpc.callFunction("DSyncGetChecksumMap", params).get("CSUM");
        File delta = new File(remote, FileUtils.DSYNC_PREFIX + "up.bin");
        OutputStream out = new FileOutputStream(delta);
        bsync.createFileConstructor(new File(local, "up.bin").getPath(), csums, out);
        out.close();
        // The delta must stay under a tenth of the new file, 28951 bytes for 289513, since most
        // blocks still match the old copy despite shifted offsets.
        assertTrue("delta of " + delta.length() + " bytes", delta.length() < fresh.length / 10);
        params.put("MOD.TIME", Long.valueOf(1000000000000L));
        params.put("ACL", "none");
        // The call still carries FILE and DSYNC.OPTS from the checksum call, plus the modification
        // time and ACL; the node rebuilds up.bin from its old copy and the delta.
        assertEquals(Boolean.TRUE, rpc.callFunction("DSyncReconstruct", params).get("SUCCESS"));
        assertArrayEquals(fresh, Files.readAllBytes(new File(remote, "up.bin").toPath()));

        // download: our checksums, the node's delta, our rebuild
        params.clear();
        params.put("DSYNC.OPTS", opts);
        params.put("FILE", new File(remote, "down.bin").getAbsolutePath());
        // This time the checksums of the local old copy go to the node, which makes the delta from
        // its fresh file.
        params.put("CSUM", bsync.createChecksumPairs(new File(local, "down.bin").getPath()));
        params.put("GET_ACL", Boolean.FALSE);
        // DSYNC.FILE names the node's delta file relative to the remote folder.
        FileInputStream in = new FileInputStream(new File(remote, (String) rpc.callFunction("DSyncCreateReconstructor", params).get("DSYNC.FILE")));
        // The rebuilt file goes beside down.bin under the TEMP_FILE_CODE prefix, which is where
        // the assert reads it.
        bsync.reconstructFile(new File(local, "down.bin").getPath(), in, FileUtils.TEMP_FILE_CODE);
        in.close();
        assertArrayEquals(fresh, Files.readAllBytes(new File(local, FileUtils.TEMP_FILE_CODE + "down.bin").toPath()));

        // an empty file has no checksums, so the peer sends it whole
        new File(remote, "empty.bin").createNewFile();
        // params still holds DSYNC.OPTS, CSUM and GET_ACL from the download; only FILE changes.
        params.put("FILE", new File(remote, "empty.bin").getAbsolutePath());
        assertNull(rpc.callFunction("DSyncGetChecksumMap", params).get("CSUM"));
    }
}
