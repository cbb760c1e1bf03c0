/*
 * Callback receiving a replication packet as a map; ActionHandler implements it.
 */
package net.almevan.frp.config.multicast.receiver;

import java.util.Map;

public interface MulticastReceiver
{
    public boolean handleRequest(Map consumeRequest);
}
