// Stand-in for jarsync's org.metastatic.rsync.Checksum32 (not served by any registry):
// the rsync weak rolling checksum, with only the members this project's rsync stand-ins call.
package org.metastatic.rsync;

/**
 * The rsync weak checksum of a window of k bytes: a is the sum of the bytes, b the sum of
 * (k - i) * byte[i]; the value is b in the high and a in the low 16 bits. The window can be
 * moved by one byte (roll) or shortened at its front (trim) without reading it again.
 */
public class Checksum32 {

	private int a;
	private int b;
	private int k;

	public Checksum32() {
	}

	/**
	 * Computes the checksum of len bytes of buf from off.
	 */
	public void check(byte[] buf, int off, int len) {
		a = 0;
		b = 0;
		k = len;
		for (int i = 0; i < len; i++) {
			int x = buf[off + i] & 0xff;
			a += x;
			b += (len - i) * x;
		}
	}

	/**
	 * Moves the window one byte on: out leaves at the front, in joins at the end.
	 */
	public void roll(byte out, byte in) {
		int o = out & 0xff;
		a += (in & 0xff) - o;
		b += a - k * o;
	}

	/**
	 * Drops out from the front of the window, which gets one byte shorter.
	 */
	public void trim(byte out) {
		int o = out & 0xff;
		a -= o;
		b -= k * o;
		k--;
	}

	public int getValue() {
		return (b << 16) | (a & 0xffff);
	}
}
