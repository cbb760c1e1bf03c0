// Stand-in for jarsync's org.metastatic.rsync.ChecksumPair (not served by any registry):
// the weak and strong checksums of one block of the old file, with only the members this project needs.
package org.metastatic.rsync;

import java.io.Serializable;

/**
 * The checksums of the block of the old file at offset, of length bytes.
 */
public class ChecksumPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private int weak;
	private byte[] strong;
	private long offset;
	private int length;

	public ChecksumPair(int weak, byte[] strong, long offset, int length) {
		this.weak = weak;
		this.strong = strong;
		this.offset = offset;
		this.length = length;
	}

	public int getWeak() {
		return weak;
	}

	public byte[] getStrong() {
		return strong;
	}

	public long getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
