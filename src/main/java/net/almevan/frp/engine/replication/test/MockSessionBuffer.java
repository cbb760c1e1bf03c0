/*
 * Test buffer source that keeps one array and replaces it only when a larger size is requested.
 */
package net.almevan.frp.engine.replication.test;

import net.almevan.frp.engine.replication.SessionBuffer;

class MockSessionBuffer implements SessionBuffer {

	private byte[] _txBuffer;

	public byte[] getBuffer(int sz) {
		if ((_txBuffer == null) || (_txBuffer.length < sz)) {
			_txBuffer = new byte[sz];
		}
		return _txBuffer;
	}

}
