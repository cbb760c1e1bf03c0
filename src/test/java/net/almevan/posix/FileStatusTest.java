package net.almevan.posix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import net.almevan.frp.engine.NativeLibLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** stat through the libjposix stand-in (lib/ of the working folder), as NativeLibLoader loads it. */
public class FileStatusTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statReadsModeOwnerAndLinkFlags() throws Exception {
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        Path file = tmp.newFile("file").toPath();
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
        PosixFileAttributes attrs = Files.readAttributes(file, PosixFileAttributes.class);

        FileStatus fs = new FileStatus(file.toString());
        assertEquals(0100640, fs.getMode());
        assertEquals(attrs.owner().getName(), fs.getUID());
        assertEquals(attrs.group().getName(), fs.getGID());
        assertFalse(fs.isSymlink());
        assertFalse(fs.isHardlink());

        String symlink = tmp.getRoot() + "/symlink";
        String hardlink = tmp.getRoot() + "/hardlink";
        new File(file.toString()).link(symlink, true);
        new File(file.toString()).link(hardlink, false);
        FileStatus ls = new FileStatus(new File(symlink));
        assertEquals(0120000, ls.getMode() & 0170000);
        assertTrue(ls.isSymlink());
        assertFalse(ls.isHardlink());
        assertEquals(file.toString(), new File(symlink).readlink());

        FileStatus hs = new FileStatus(hardlink);
        assertEquals(0100640, hs.getMode());
        assertEquals(new FileStatus(file.toString()).getInode(), hs.getInode());
        assertEquals(2, hs.getLinkCount());
        assertTrue(hs.isHardlink());
        assertFalse(hs.isSymlink());
        // the name that sorts first stands for the file; the other names read as links to it
        assertFalse(new FileStatus(file.toString()).isHardlink());
        assertEquals("file", new File(hardlink).readlink());

        new File(hardlink).unlink();
        assertFalse(new FileStatus(file.toString()).isHardlink());
    }

    @Test(expected = Exception.class)
    public void statOfMissingPathThrows() throws Exception {
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        new FileStatus(tmp.getRoot() + "/missing");
    }

    @Test(expected = Exception.class)
    public void readlinkOfRegularFileThrows() throws Exception {
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        new File(tmp.newFile("plain").getPath()).readlink();
    }
}
