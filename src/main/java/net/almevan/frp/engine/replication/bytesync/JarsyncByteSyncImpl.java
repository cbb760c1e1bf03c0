/*
 * Splits a file into fixed-length blocks and sends a weak and a strong checksum for each; the
 * other side matches its newer copy against them and sends only what changed. One Configuration,
 * built by the constructor, is read by every method. setOptions overwrites its block length, so
 * both sides must apply the same options before summing, matching or rebuilding.
 */
package net.almevan.frp.engine.replication.bytesync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.metastatic.rsync.Checksum32;
import org.metastatic.rsync.Configuration;
import org.metastatic.rsync.Generator;
import org.metastatic.rsync.JarsyncProvider;
import org.metastatic.rsync.Matcher;
import org.metastatic.rsync.Rebuilder;

/**
 * ByteSync over the JarSync rsync classes: MD4 strong sums, the checksums sent as an ArrayList
 * of ChecksumPairs and the reconstructor written with JarsyncDeltaEncoder.
 */
public class JarsyncByteSyncImpl implements ByteSync {

	private static final int MIN_BLOCK_LENGTH = 700;

	private static final int MAX_BLOCK_LENGTH = 128 * 1024;

	private Configuration config;

	public JarsyncByteSyncImpl() {
		config = new Configuration();
		try {
			// MD4 is requested from JarsyncProvider directly rather than from whatever providers
			// are installed.
			config.strongSum = MessageDigest.getInstance("MD4", new JarsyncProvider());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
		config.strongSumLength = config.strongSum.getDigestLength();
		config.weakSum = new Checksum32();
		config.blockLength = MIN_BLOCK_LENGTH;
	}

	/**
	 * About the square root of size, a multiple of 8 between 700 bytes and 128 KB, so the number
	 * of checksums and the cost of a changed block both grow slowly.
	 */
	public int adaptBlockLength(long size) {
		// Worked examples: 1,000,000 bytes gives sqrt 1000, which masking leaves as is and which
		// is returned. 100,000 gives 316, masked to 312 and raised to 700. 20,000,000,000 gives
		// 141421, masked to 141416 and lowered to 131072.
		long len = ((long) Math.sqrt((double) size)) & ~7L;
		if (len < MIN_BLOCK_LENGTH)
			return MIN_BLOCK_LENGTH;
		if (len > MAX_BLOCK_LENGTH)
			return MAX_BLOCK_LENGTH;
		return (int) len;
	}

	public void setOptions(ByteSyncOptions opts) {
		config.blockLength = opts.getBlockSize();
	}

	public Serializable createChecksumPairs(String file) throws AbortByteSyncException, IOException {
		File f = new File(file);
		if (!f.isFile() || f.length() == 0)
			throw new AbortByteSyncException("No blocks to compare in " + file);
		// A missing path, a directory or an empty file aborts before any summing. The sums are
		// copied into an ArrayList so the result is Serializable, whatever List generateSums
		// returns.
		return new ArrayList(new Generator(config).generateSums(f));
	}

	public int checksumPairsSize(Serializable csums) {
		return ((List) csums).size();
	}

	public void createFileConstructor(String file, Serializable csums, OutputStream out)
			throws AbortByteSyncException, IOException {
		if (csums == null || checksumPairsSize(csums) == 0)
			throw new AbortByteSyncException("No checksums to match " + file + " against");
		BufferedOutputStream bout = new BufferedOutputStream(out);
		JarsyncDeltaEncoder encoder = new JarsyncDeltaEncoder(config, bout);
		new Matcher(config).hashSearch((List) csums, new File(file), encoder);
		// The encoder is finished before the buffer is flushed, so the end of the delta reaches
		// out. The stream out itself is left open.
		encoder.doFinal();
		bout.flush();
	}

	public void reconstructFile(String file, InputStream in, String prefix) throws IOException {
		File oldFile = new File(file);
		// The new file sits beside the old one: /data/a.txt with prefix .new becomes
		// /data/.newa.txt. A bare name has no parent, so the new file lands in the current
		// directory.
		File newFile = new File(oldFile.getParentFile(), prefix + oldFile.getName());
		JarsyncDeltaDecoder decoder = new JarsyncDeltaDecoder(config, new BufferedInputStream(in));
		Rebuilder.rebuildFile(oldFile, newFile, decoder);
	}

}
