package net.almevan.frp.engine.replication.bytesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Differential transfer as Replication.dsync_download and the DSync RPCs run it. */
public class JarsyncByteSyncImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileChangedInAFewPlacesIsRebuiltFromOldCopyAndSmallDelta() throws Exception {
        byte[] old = new byte[300000];
        new Random(5).nextBytes(old);
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        changed.write(old, 0, 1000);
        changed.write("inserted here".getBytes("US-ASCII"));           // shifts all that follows
        changed.write(old, 1000, 99000);
        changed.write(old, 110000, 90000);                              // 10000 bytes deleted
        changed.write(new byte[500]);                                   // 500 bytes overwritten
        changed.write(old, 200500, 99000);                              // old tail cut short
        byte[] fresh = changed.toByteArray();

        File local = tmp.newFile("data.bin");
        Files.write(local.toPath(), old);
        File remote = new File(tmp.newFolder("remote"), "data.bin");
        Files.write(remote.toPath(), fresh);

        // local side: checksums of the old copy, sent over RPC
        ByteSync bsync = new JarsyncByteSyncImpl();
        ByteSyncOptions opts = new ByteSyncOptions();
        opts.setBlockSize(bsync.adaptBlockLength(local.length()));
        bsync.setOptions(opts);
        Serializable csums = roundTrip(bsync.createChecksumPairs(local.getPath()));

        // remote side (DSyncCreateReconstructor)
        ByteSync remoteSync = new JarsyncByteSyncImpl();
        remoteSync.setOptions((ByteSyncOptions) roundTrip(opts));
        ByteArrayOutputStream recon = new ByteArrayOutputStream();
        remoteSync.createFileConstructor(remote.getPath(), csums, recon);

        bsync.reconstructFile(local.getPath(), new ByteArrayInputStream(recon.toByteArray()), "$FRP");

        assertArrayEquals(fresh, Files.readAllBytes(new File(tmp.getRoot(), "$FRPdata.bin").toPath()));
        assertTrue("delta of " + recon.size() + " bytes", recon.size() < fresh.length / 10);
    }

    @Test(expected = AbortByteSyncException.class)
    public void emptyFileHasNoChecksumsAndAborts() throws Exception {
        new JarsyncByteSyncImpl().createChecksumPairs(tmp.newFile("empty").getPath());
    }

    private static Serializable roundTrip(Serializable o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
