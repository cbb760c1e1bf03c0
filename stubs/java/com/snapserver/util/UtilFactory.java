/*
 * Stand-in for the Snap NAS SDK's com.snapserver.util.UtilFactory (the SDK ships only on Snap
 * servers running SnapOS or GuardianOS, so the real class exists only on that device), with only
 * the member this project calls. Off the device there is no Snap server to describe: the state it
 * returns has no shares.
 */
package com.snapserver.util;

public class UtilFactory {

    public static ServerState createServerState() {
        return new ServerState();
    }
}
