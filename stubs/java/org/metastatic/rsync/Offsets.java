// Stand-in for jarsync's org.metastatic.rsync.Offsets (not served by any registry):
// the delta command that copies a block of the old file, with only the members this project needs.
package org.metastatic.rsync;

/**
 * Copies blockLength bytes from oldOffset of the old file to newOffset of the new file.
 */
public class Offsets extends Delta {

	private static final long serialVersionUID = 1L;

	private long oldOffset;
	private long newOffset;
	private int blockLength;

	public Offsets(long oldOffset, long newOffset, int blockLength) {
		this.oldOffset = oldOffset;
		this.newOffset = newOffset;
		this.blockLength = blockLength;
	}

	public long getOldOffset() {
		return oldOffset;
	}

	public long getNewOffset() {
		return newOffset;
	}

	public int getBlockLength() {
		return blockLength;
	}
}
