/*
 * Sends one 100,000-byte file through FileUtils.sendFiles into an in-memory buffer and checks that
 * the compressed form is under half that size. It then feeds those bytes to recvFiles and waits
 * until the destination file equals the source. Mock session buffers stand in for a live session
 * on both ends.
 */
package net.almevan.frp.engine.replication.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.log.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A job with file compression: FileUtils.sendFiles deflates, recvFiles stores and inflates in its thread pool. */
public class CompressedTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressedFileArrivesWhole() throws Exception {
        // Only four letters are used, so the data shrinks well under half when deflated.
        byte[] data = new byte[100000];
        // A fixed seed gives the same bytes on every run.
        Random random = new Random(3);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + random.nextInt(4));
        }
        Path src = tmp.newFolder("src").toPath().resolve("data.txt");
        Path dst = tmp.newFolder("dst").toPath().resolve("data.txt");
        Files.write(src, data);

        List files = new ArrayList();
        // Each list entry is a source and destination path pair; here there is one file.
        files.add(new String[] { src.toString(), dst.toString() });
        Log log = Log.getLogFor(getClass());
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FileUtils.sendFiles(null, new MockSessionBuffer(), log, files, new DataOutputStream(wire), 0, true, null, false, false, false, false);
        // The bytes on the wire must be fewer than 50,000, which shows compression took place.
        assertTrue(wire.size() + " bytes sent", wire.size() < data.length / 2);
        FileUtils.recvFiles(null, new MockSessionBuffer(), log, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())), null, false, false);

        // The destination may still be incomplete when recvFiles returns, so this polls for up to
        // 10 s until the contents match.
        for (int i = 0; i < 100 && !Arrays.equals(data, Files.readAllBytes(dst)); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(data, Files.readAllBytes(dst));
    }
}
