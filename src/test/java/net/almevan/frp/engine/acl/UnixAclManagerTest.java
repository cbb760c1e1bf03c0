/*
 * Checks that the ACL string read from one file with the native POSIX library can be written onto
 * a second file so that it gets the same owner and mode, and that a string with no mode field is
 * refused. The first field is the owner's name, the last field is the full st_mode in decimal.
 */
package net.almevan.frp.engine.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.almevan.frp.engine.NativeLibLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** "uid gid mode" read from one file and applied to another, as replication carries it. */
public class UnixAclManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesModeAndOwner() throws Exception {
        // The manager depends on the native POSIX library, so the test stops here if that library
        // did not load.
        assertTrue(NativeLibLoader.isPosixLibLoaded());
        Path from = tmp.newFile("from").toPath();
        Path to = tmp.newFile("to").toPath();
        Files.setPosixFilePermissions(from, PosixFilePermissions.fromString("rwxr-x---"));
        // Only root can give a file away; for any other user both files keep the current owner,
        // and the owner check below then passes without any change being copied.
        if ("root".equals(System.getProperty("user.name"))) {
            Files.setOwner(from, from.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
        }
        AclManager am = AclManagerFactory.getAclManager();

        String acl = am.getAclData(from.toString());
        am.setAclData(to.toString(), acl);

        // 0100750 is a Java octal literal: regular-file type 0100000 plus permissions 0750
        // (rwxr-x---), so the string should end in " 33256".
        assertTrue(acl, acl.startsWith(Files.getOwner(from).getName() + " ") && acl.endsWith(" " + 0100750));
        assertEquals(acl, am.getAclData(to.toString()));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(to)));
        assertEquals(Files.getOwner(from), Files.getOwner(to));
    }

    @Test(expected = AclException.class)
    public void setAclDataWithoutModeFails() throws Exception {
        // "root root" has owner and group but no mode field.
        UnixAclManager.getInstance().setAclData(tmp.newFile("f").getPath(), "root root");
    }
}
