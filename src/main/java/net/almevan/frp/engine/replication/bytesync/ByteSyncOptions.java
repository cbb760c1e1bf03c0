package net.almevan.frp.engine.replication.bytesync;

import java.io.Serializable;

/**
 * The settings both ends of a differential transfer must share; sent along as DSYNC.OPTS.
 */
public class ByteSyncOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private int blockSize = 700;

	/**
	 * @return the length of the blocks the old file is compared in
	 */
	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

}
