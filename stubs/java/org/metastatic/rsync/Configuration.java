// Stand-in for jarsync's org.metastatic.rsync.Configuration (not served by any registry):
// the settings shared by Generator, Matcher and the delta coders, with only the fields this project uses.
package org.metastatic.rsync;

import java.security.MessageDigest;

/**
 * Settings of one rsync exchange: block length, weak rolling checksum and strong digest.
 */
public class Configuration {

	/** Length of the blocks the old file is cut into. */
	public int blockLength = 700;

	/** The strong digest of a block (MD4 in this project). */
	public MessageDigest strongSum;

	/** How many bytes of the strong digest are kept; 0 keeps all of it. */
	public int strongSumLength;

	/** The weak rolling checksum. */
	public Checksum32 weakSum = new Checksum32();

	public Configuration() {
	}

	int strongLength() {
		if (strongSumLength > 0 && strongSumLength < strongSum.getDigestLength())
			return strongSumLength;
		return strongSum.getDigestLength();
	}

	byte[] strong(byte[] buf, int off, int len) {
		strongSum.reset();
		strongSum.update(buf, off, len);
		byte[] d = strongSum.digest();
		int n = strongLength();
		if (n == d.length)
			return d;
		byte[] t = new byte[n];
		System.arraycopy(d, 0, t, 0, n);
		return t;
	}
}
