/*
 * Exercises native POSIX file calls on test.txt in the working directory. It makes sure the file
 * exists, reads its owner, group, mode, symlink flag and device, applies the same mode again,
 * changes the owner and group, creates a randomly named symlink, and then checks that link's
 * status and target. Each "[OK]" is printed only after its call returns, so the first exception
 * stops the run and prints its stack trace.
 */
package net.almevan.misc;

import java.io.File;
import java.util.Random;

import net.almevan.posix.FileStatus;

public class PosixLibTest {

    static {
	
        // Resolved against the working directory. Loading in the static block makes the native
        // code available before main touches net.almevan.posix classes, and a missing file fails
        // class initialisation.
        String libPath = new File("lib/libjposix.so").getAbsolutePath();
        System.load(libPath);
    }

    public static void main(String[] args) {

	try {
	    String path = "test.txt";

	    File newFile = new File(path);

	    if (newFile.exists()) {
		System.out.print("Found existing temp file " + path + "...");
		System.out.println("\t[OK]");
	    } else {
		System.out.print("Creating temp file " + path + "...");
		newFile.createNewFile();
		System.out.println("\t[OK]");
	    }

	    System.out.print("Getting file status...");
	    net.almevan.posix.File pf = new net.almevan.posix.File(path);
	    // Two objects are kept for the same path: FileStatus is used for reading attributes and
	    // posix.File for changing them.
	    FileStatus fs = new FileStatus(path);
	    System.out.println("\t\t[OK]");

	    String uid = fs.getUID();
	    String gid = fs.getGID();
	    int mode = fs.getMode();

	    System.out.println("uid = " + uid);
	    System.out.println("gid = " + gid);
	    System.out.println("mode = " + mode);
	    System.out.println("isSymlink = " + fs.isSymlink());
	    System.out.println("device = " + fs.getDevice());

	    System.out.print("Changing file permissions...");
	    // The mode just read is applied again, so this exercises chmod without changing the
	    // permissions.
	    pf.chmod(mode);
	    System.out.println("\t[OK]");

	    // Optional arguments override the owner and group; with none given, the file keeps its
	    // current ids, for example "app 100" changes only those values.
	    uid = args.length > 0 ? args[0] : uid;
	    gid = args.length > 1 ? args[1] : gid;

	    System.out.print("Changing file owner & group [" + uid + ", " + gid + "]" + "...");
	    pf.chown(uid, gid);
	    System.out.println("\t[OK]");

	    Random r = new Random();
	    int rnum = java.lang.Math.abs(r.nextInt());

	    // The random suffix gives each run a new link name, so a link left by an earlier run does
	    // not clash.
	    String linkName = "symlink-test-" + String.valueOf(rnum);

	    System.out.print("Creating symlink " + linkName + "...");
	    pf.link(linkName, true);
	    System.out.println("\t[OK]");

	    // From here on both objects refer to the link, so the status and readlink calls below
	    // describe the link itself.
	    pf = new net.almevan.posix.File(linkName);
	    fs = new FileStatus(linkName);

	    System.out.print("Testing isLink...");
	    System.out.println("\t" + fs.isSymlink());
	    System.out.print("Read link target name...");
	    System.out.println("\t" + pf.readlink());

	    System.out.println("\n\nPOSIX_LIB Test Completed !");

	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

}
