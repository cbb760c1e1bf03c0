/*
 * Hands out replication files in batches, each returned as one Serializable.
 */
package net.almevan.frp.engine.replication;

import java.io.Serializable;

public interface ReplicationFileIterator {
	public Serializable getNext(int howMany) throws Exception;

	public void remove() throws Exception;
}
