// Stand-in for jarsync's org.metastatic.rsync.DataBlock (not served by any registry):
// the delta command that inserts literal data, with only the members this project needs.
package org.metastatic.rsync;

/**
 * Literal data written at offset of the new file.
 */
public class DataBlock extends Delta {

	private static final long serialVersionUID = 1L;

	private long offset;
	private byte[] data;

	public DataBlock(long offset, byte[] data) {
		this.offset = offset;
		this.data = data;
	}

	public long getOffset() {
		return offset;
	}

	public byte[] getData() {
		return data;
	}
}
