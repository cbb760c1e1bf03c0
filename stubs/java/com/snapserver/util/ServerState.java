/*
 * Stand-in for the Snap NAS SDK's com.snapserver.util.ServerState (the SDK ships only on Snap
 * servers running SnapOS or GuardianOS, so the real class exists only on that device), with only
 * the members this project calls. Off the device there is no Snap server, so it has no shares and
 * no share resolves to a directory.
 */
package com.snapserver.util;

public class ServerState {

    ServerState() {
    }

    public String[] getShares() {
        return new String[0];
    }

    public String getDirectoryPath(String share) {
        throw new IllegalArgumentException("No Snap share " + share + ": not on a Snap device");
    }
}
