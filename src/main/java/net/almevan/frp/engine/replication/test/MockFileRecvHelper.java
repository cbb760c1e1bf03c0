/*
 * Subclasses FileRecvHelper with a no-argument constructor that passes null to the superclass
 * constructor.
 */
package net.almevan.frp.engine.replication.test;

import net.almevan.frp.engine.replication.FileRecvHelper;

class MockFileRecvHelper extends FileRecvHelper {

	public MockFileRecvHelper() {
		super(null);
	}

}
