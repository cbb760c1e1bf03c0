// Stand-in for jarsync's org.metastatic.rsync.Generator (not served by any registry):
// computes the block checksums of the old file, with only the members this project calls.
package org.metastatic.rsync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a file into blocks of config.blockLength bytes (the last one may be shorter) and gives
 * the weak and strong checksums of each.
 */
public class Generator {

	private Configuration config;

	public Generator(Configuration config) {
		this.config = config;
	}

	/**
	 * @return the ChecksumPairs of the blocks of f, in file order
	 */
	public List generateSums(File f) throws IOException {
		List sums = new ArrayList();
		byte[] block = new byte[config.blockLength];
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		try {
			long offset = 0;
			int len;
			while ((len = readBlock(in, block)) > 0) {
				config.weakSum.check(block, 0, len);
				sums.add(new ChecksumPair(config.weakSum.getValue(), config.strong(block, 0, len), offset, len));
				offset += len;
			}
		} finally {
			in.close();
		}
		return sums;
	}

	private static int readBlock(InputStream in, byte[] block) throws IOException {
		int len = 0;
		while (len < block.length) {
			int n = in.read(block, len, block.length - len);
			if (n < 0)
				break;
			len += n;
		}
		return len;
	}
}
