/*
 * Builds a file, a hard link to it and a relative symbolic link in a temporary source folder. It
 * serializes all three with FileUtils.sendFiles into an in-memory byte stream, with no socket
 * involved. It then replays that stream through FileUtils.recvFiles into a destination folder and
 * checks that the destination holds one file under two names and a link whose text is still
 * relative.
 */
package net.almevan.frp.engine.replication.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.almevan.frp.engine.NativeLibLoader;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.log.Log;
import net.almevan.posix.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Links go through FileUtils.sendFiles and recvFiles as links, with link transfer on. */
public class LinkReplicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void symbolicAndHardLinksArriveAsLinks() throws Exception {
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        Path src = tmp.newFolder("src").toPath();
        Path dst = tmp.newFolder("dst").toPath();
        Files.write(src.resolve("a"), "content".getBytes());
        // Makes b a second name of a; the false flag gives a hard link, so both names share one
        // inode.
        new File(src.resolve("a").toString()).link(src.resolve("b").toString(), false);
        // The symbolic link s stores the bare text "a", so it resolves inside its own folder on
        // either side; the last assert expects that same text back.
        new File("a").link(src.resolve("s").toString(), true);

        List files = new ArrayList();
        // the hard link comes before the file it names, so its creation waits for the end
        for (String name : new String[] { "b", "a", "s" }) {
            // Each entry pairs a source path with the destination path the receiver should create.
            files.add(new String[] { src.resolve(name).toString(), dst.resolve(name).toString() });
        }
        Log log = Log.getLogFor(getClass());
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FileUtils.sendFiles(null, new MockSessionBuffer(), log, files, new DataOutputStream(wire), 0, false, null, false, true, false, false);
        // Reads back exactly the bytes just written, so the receiver sees the entries in the order
        // b, a, s.
        FileUtils.recvFiles(null, new MockSessionBuffer(), log, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())), null, false, false);

        assertEquals("content", new String(Files.readAllBytes(dst.resolve("a"))));
        // isSameFile compares file identity, which holds for a hard link and fails for a copy with
        // equal content.
        assertTrue(Files.isSameFile(dst.resolve("a"), dst.resolve("b")));
        assertEquals("a", new File(dst.resolve("s").toString()).readlink());
    }
}
