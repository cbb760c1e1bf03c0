// Stand-in for jarsync's org.metastatic.rsync.Matcher (not served by any registry):
// the rsync block search over a new file, with only the members this project calls.
package org.metastatic.rsync;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds, in a new file, the blocks of the old file given by their ChecksumPairs: a window of one
 * block length rolls over the new file byte by byte, and where its weak checksum and then its
 * strong digest equal those of an old block, the window becomes an Offsets (copy) command. The
 * bytes between matches become DataBlocks. Matches of consecutive old blocks at consecutive places
 * make one Offsets. Near the end of the file the window shrinks, so the shorter last block of the
 * old file can match too.
 */
public class Matcher {

	/** Longest DataBlock written; longer runs of new data are split. */
	private static final int MAX_LITERAL = 32768;

	private Configuration config;

	public Matcher(Configuration config) {
		this.config = config;
	}

	/**
	 * @return the Deltas that rebuild newFile from the old file of sums, in the order of newFile
	 */
	public List hashSearch(List sums, File newFile) throws IOException {
		List deltas = new ArrayList();
		search(sums, newFile, deltas, null);
		return deltas;
	}

	/**
	 * As hashSearch(List, File), but writes each Delta to out as soon as it is found.
	 */
	public void hashSearch(List sums, File newFile, DeltaEncoder out) throws IOException {
		search(sums, newFile, null, out);
	}

	private void search(List sums, File newFile, List deltas, DeltaEncoder encoder) throws IOException {
		Map table = new HashMap();
		boolean[] tags = new boolean[1 << 16];
		for (Iterator it = sums.iterator(); it.hasNext();) {
			ChecksumPair p = (ChecksumPair) it.next();
			Integer w = Integer.valueOf(p.getWeak());
			List l = (List) table.get(w);
			if (l == null) {
				l = new ArrayList(1);
				table.put(w, l);
			}
			l.add(p);
			tags[tag(p.getWeak())] = true;
		}

		int bl = config.blockLength;
		Checksum32 weak = config.weakSum;
		long len = newFile.length();
		Window win = new Window(new BufferedInputStream(new FileInputStream(newFile)), MAX_LITERAL + bl);
		Offsets run = null;
		try {
			long pos = 0;
			long lit = 0;
			int wlen = (int) Math.min(bl, len);
			if (wlen > 0) {
				win.fill(pos + wlen, lit);
				weak.check(win.buf, win.index(pos), wlen);
			}
			while (wlen > 0) {
				ChecksumPair match = null;
				int w = weak.getValue();
				if (tags[tag(w)]) {
					List candidates = (List) table.get(Integer.valueOf(w));
					if (candidates != null)
						match = find(candidates, win, pos, wlen,
								run != null ? run.getOldOffset() + run.getBlockLength() : pos);
				}
				if (match != null) {
					if (pos > lit) {
						if (run != null)
							emit(run, deltas, encoder);
						run = null;
						emit(new DataBlock(lit, win.copy(lit, pos)), deltas, encoder);
					}
					if (run != null && run.getOldOffset() + run.getBlockLength() == match.getOffset()
							&& (long) run.getBlockLength() + wlen <= Integer.MAX_VALUE) {
						run = new Offsets(run.getOldOffset(), run.getNewOffset(), run.getBlockLength() + wlen);
					} else {
						if (run != null)
							emit(run, deltas, encoder);
						run = new Offsets(match.getOffset(), pos, wlen);
					}
					pos += wlen;
					lit = pos;
					wlen = (int) Math.min(bl, len - pos);
					if (wlen > 0) {
						win.fill(pos + wlen, lit);
						weak.check(win.buf, win.index(pos), wlen);
					}
					continue;
				}
				byte out = win.buf[win.index(pos)];
				if (pos + wlen < len) {
					win.fill(pos + wlen + 1, lit);
					weak.roll(out, win.buf[win.index(pos + wlen)]);
				} else {
					weak.trim(out);
					wlen--;
				}
				pos++;
				if (pos - lit >= MAX_LITERAL) {
					if (run != null)
						emit(run, deltas, encoder);
					run = null;
					emit(new DataBlock(lit, win.copy(lit, pos)), deltas, encoder);
					lit = pos;
				}
			}
			if (run != null)
				emit(run, deltas, encoder);
			if (len > lit) {
				win.fill(len, lit);
				emit(new DataBlock(lit, win.copy(lit, len)), deltas, encoder);
			}
		} finally {
			win.in.close();
		}
	}

	/**
	 * The candidate whose strong digest equals that of the window, preferring the one at offset
	 * preferred (continuing the current run, or else at the window's own offset); null if none.
	 */
	private ChecksumPair find(List candidates, Window win, long pos, int wlen, long preferred) {
		byte[] strong = null;
		ChecksumPair found = null;
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			ChecksumPair p = (ChecksumPair) it.next();
			if (p.getLength() != wlen)
				continue;
			if (strong == null)
				strong = config.strong(win.buf, win.index(pos), wlen);
			if (Arrays.equals(strong, p.getStrong())) {
				if (p.getOffset() == preferred)
					return p;
				if (found == null)
					found = p;
			}
		}
		return found;
	}

	private static void emit(Delta d, List deltas, DeltaEncoder encoder) throws IOException {
		if (encoder != null)
			encoder.write(d);
		else
			deltas.add(d);
	}

	private static int tag(int weak) {
		return ((weak >>> 16) ^ weak) & 0xffff;
	}

	/**
	 * The part of the new file still needed: from the start of the pending new data to the end
	 * of the window.
	 */
	private static class Window {
		InputStream in;
		byte[] buf;
		long base;
		int count;

		Window(InputStream in, int size) {
			this.in = in;
			this.buf = new byte[size];
		}

		int index(long pos) {
			return (int) (pos - base);
		}

		/** Reads until the bytes before upto are in buf, dropping those before keep. */
		void fill(long upto, long keep) throws IOException {
			while (base + count < upto) {
				if (count == buf.length) {
					int drop = (int) (keep - base);
					System.arraycopy(buf, drop, buf, 0, count - drop);
					count -= drop;
					base = keep;
				}
				int n = in.read(buf, count, buf.length - count);
				if (n < 0)
					throw new EOFException("file got shorter while read");
				count += n;
			}
		}

		byte[] copy(long from, long to) {
			byte[] data = new byte[(int) (to - from)];
			System.arraycopy(buf, index(from), data, 0, data.length);
			return data;
		}
	}
}
