/*
 * Holds this server's identity: serial number, group ID, server ID and an auto-membership flag
 * that starts true. The constructor takes the serial from the snap service on snap platforms,
 * otherwise a fixed value. It takes the group ID from the LAN ID and the server ID from the
 * hostname. Setters can replace any field afterward.
 */
package net.almevan.frp.config.multicast.receiver;

import net.almevan.frp.engine.FRPRuntime;
import net.almevan.log.Log;
import net.almevan.util.Platform;
import net.almevan.util.SnapService;

/**
 * Identifies the sender of the multicast message.
 */
public class ServerObjectID {

	Log log = Log.getLogFor(ServerObjectID.class);
	private String serialNumber = null;
	private String groupID = null;
	private String serverID = null;
	private boolean autoMembership = true;

	/**
	 * Creates an object identifying a sender from which multicast
	 * packets will be received from.
	 */
	public ServerObjectID() {
		if (Platform.isSnap()) {
			SnapService svc = Platform.get_snap();
			serialNumber = svc.get_Serial();
		} else {
			serialNumber = "1234";
		}
		groupID = FRPRuntime.getLanID();
		serverID = FRPRuntime.getHostname();
	}

	public boolean isAutoMembership() {
		return autoMembership;
	}

	public String getGroupID() {
		return groupID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getServerID() {
		return serverID;
	}

	public void setAutoMembership(boolean b) {
		autoMembership = b;
	}

	public void setGroupID(String string) {
		groupID = string;
	}

	public void setSerialNumber(String string) {
		serialNumber = string;
	}

	public void setServerID(String string) {
		serverID = string;
	}

}
