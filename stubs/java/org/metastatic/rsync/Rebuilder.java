// Stand-in for jarsync's org.metastatic.rsync.Rebuilder (not served by any registry):
// applies Deltas to the old file to give the new one, with only the members this project calls.
package org.metastatic.rsync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the new file from the old one: each Offsets copies a block of the old file, each
 * DataBlock writes its data, both at their offsets in the new file.
 */
public class Rebuilder {

	private Rebuilder() {
	}

	/**
	 * Rebuilds into a new temporary file beside oldFile.
	 * 
	 * @return the rebuilt file
	 */
	public static File rebuildFile(File oldFile, List deltas) throws IOException {
		File newFile = File.createTempFile("rebuilder", null, oldFile.getAbsoluteFile().getParentFile());
		RandomAccessFile in = new RandomAccessFile(oldFile, "r");
		RandomAccessFile out = new RandomAccessFile(newFile, "rw");
		try {
			for (Iterator it = deltas.iterator(); it.hasNext();)
				apply(in, out, (Delta) it.next());
		} finally {
			in.close();
			out.close();
		}
		return newFile;
	}

	/**
	 * Rebuilds into newFile (replaced if it exists) from the Deltas read from deltas.
	 */
	public static void rebuildFile(File oldFile, File newFile, DeltaDecoder deltas) throws IOException {
		RandomAccessFile in = new RandomAccessFile(oldFile, "r");
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(newFile, "rw");
			out.setLength(0);
			Delta d;
			while ((d = deltas.read()) != null)
				apply(in, out, d);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	private static void apply(RandomAccessFile in, RandomAccessFile out, Delta d) throws IOException {
		if (d instanceof Offsets) {
			Offsets o = (Offsets) d;
			byte[] block = new byte[Math.min(o.getBlockLength(), 65536)];
			in.seek(o.getOldOffset());
			out.seek(o.getNewOffset());
			int left = o.getBlockLength();
			while (left > 0) {
				int n = Math.min(left, block.length);
				in.readFully(block, 0, n);
				out.write(block, 0, n);
				left -= n;
			}
		} else {
			DataBlock b = (DataBlock) d;
			out.seek(b.getOffset());
			out.write(b.getData());
		}
	}
}
