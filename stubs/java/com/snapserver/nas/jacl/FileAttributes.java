/*
 * Stand-in for the Snap NAS SDK's com.snapserver.nas.jacl.FileAttributes (the SDK ships only on
 * Snap servers running GuardianOS, where it reads and writes the file system's extended
 * attributes), with only the members this project calls. Off the device there are no GuardianOS
 * attributes, so both calls fail.
 */
package com.snapserver.nas.jacl;

public class FileAttributes {

    public static byte[] getFileAttributes(String path) {
        throw new UnsupportedOperationException("GuardianOS file attributes are not available: not on a Snap device");
    }

    public static void setFileAttributes(String path, byte[] attributes) {
        throw new UnsupportedOperationException("GuardianOS file attributes are not available: not on a Snap device");
    }
}
