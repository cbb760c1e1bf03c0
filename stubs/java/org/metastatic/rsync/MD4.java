// Stand-in for jarsync's MD4 digest (not served by any registry; the JDK's own MD4 is not
// reachable on Java 17): RFC 1320 MD4, registered by JarsyncProvider.
package org.metastatic.rsync;

import java.security.MessageDigestSpi;

/**
 * The MD4 message digest of RFC 1320 (16 bytes).
 */
public class MD4 extends MessageDigestSpi implements Cloneable {

	private int[] state = new int[4];
	private byte[] buffer = new byte[64];
	private long count;

	public MD4() {
		engineReset();
	}

	protected int engineGetDigestLength() {
		return 16;
	}

	protected void engineReset() {
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		count = 0;
	}

	protected void engineUpdate(byte b) {
		buffer[(int) (count & 63)] = b;
		count++;
		if ((count & 63) == 0)
			transform(buffer, 0);
	}

	protected void engineUpdate(byte[] in, int off, int len) {
		int used = (int) (count & 63);
		count += len;
		if (used > 0) {
			int n = Math.min(64 - used, len);
			System.arraycopy(in, off, buffer, used, n);
			off += n;
			len -= n;
			if (used + n < 64)
				return;
			transform(buffer, 0);
		}
		for (; len >= 64; off += 64, len -= 64)
			transform(in, off);
		System.arraycopy(in, off, buffer, 0, len);
	}

	protected byte[] engineDigest() {
		long bits = count << 3;
		int used = (int) (count & 63);
		int padLen = used < 56 ? 56 - used : 120 - used;
		byte[] pad = new byte[padLen + 8];
		pad[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			pad[padLen + i] = (byte) (bits >>> (8 * i));
		engineUpdate(pad, 0, pad.length);
		byte[] out = new byte[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				out[4 * i + j] = (byte) (state[i] >>> (8 * j));
		engineReset();
		return out;
	}

	public Object clone() throws CloneNotSupportedException {
		MD4 c = (MD4) super.clone();
		c.state = state.clone();
		c.buffer = buffer.clone();
		return c;
	}

	private void transform(byte[] block, int off) {
		int[] x = new int[16];
		for (int i = 0; i < 16; i++)
			x[i] = (block[off + 4 * i] & 0xff) | (block[off + 4 * i + 1] & 0xff) << 8
					| (block[off + 4 * i + 2] & 0xff) << 16 | (block[off + 4 * i + 3] & 0xff) << 24;
		int a = state[0], b = state[1], c = state[2], d = state[3];

		// round 1: F(x,y,z) = (x & y) | (~x & z)
		for (int i = 0; i < 16; i += 4) {
			a = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], 3);
			d = Integer.rotateLeft(d + ((a & b) | (~a & c)) + x[i + 1], 7);
			c = Integer.rotateLeft(c + ((d & a) | (~d & b)) + x[i + 2], 11);
			b = Integer.rotateLeft(b + ((c & d) | (~c & a)) + x[i + 3], 19);
		}
		// round 2: G(x,y,z) = (x & y) | (x & z) | (y & z), words 0,4,8,12 / 1,5,9,13 / ...
		for (int i = 0; i < 4; i++) {
			a = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[i] + 0x5a827999, 3);
			d = Integer.rotateLeft(d + ((a & b) | (a & c) | (b & c)) + x[i + 4] + 0x5a827999, 5);
			c = Integer.rotateLeft(c + ((d & a) | (d & b) | (a & b)) + x[i + 8] + 0x5a827999, 9);
			b = Integer.rotateLeft(b + ((c & d) | (c & a) | (d & a)) + x[i + 12] + 0x5a827999, 13);
		}
		// round 3: H(x,y,z) = x ^ y ^ z, words in the order 0,8,4,12,2,10,6,14,1,9,5,13,3,11,7,15
		int[] order = { 0, 2, 1, 3 };
		for (int k = 0; k < 4; k++) {
			int i = order[k];
			a = Integer.rotateLeft(a + (b ^ c ^ d) + x[i] + 0x6ed9eba1, 3);
			d = Integer.rotateLeft(d + (a ^ b ^ c) + x[i + 8] + 0x6ed9eba1, 9);
			c = Integer.rotateLeft(c + (d ^ a ^ b) + x[i + 4] + 0x6ed9eba1, 11);
			b = Integer.rotateLeft(b + (c ^ d ^ a) + x[i + 12] + 0x6ed9eba1, 15);
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
