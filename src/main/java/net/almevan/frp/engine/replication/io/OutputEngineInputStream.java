package net.almevan.frp.engine.replication.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStream giving what an OutputEngine writes: each read that finds nothing buffered runs
 * the engine until it writes something or closes its output, which is the end of this stream.
 */
public class OutputEngineInputStream extends InputStream {

	private OutputEngine engine;

	private byte[] buffer = new byte[8192];

	private int index;

	private int limit;

	private boolean outputClosed;

	private boolean closed;

	public OutputEngineInputStream(OutputEngine engine) throws IOException {
		this.engine = engine;
		engine.initialize(new Output());
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
		if (len == 0) {
			return 0;
		}
		while (index == limit && !outputClosed) {
			index = limit = 0;
			engine.execute();
		}
		if (index == limit) {
			return -1;
		}
		int n = Math.min(len, limit - index);
		System.arraycopy(buffer, index, b, off, n);
		index += n;
		return n;
	}

	public int available() {
		return limit - index;
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			engine.finish();
		}
	}

	/**
	 * Collects what the engine writes until it is read.
	 */
	private class Output extends OutputStream {

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			if (limit + len > buffer.length) {
				byte[] bigger = new byte[Math.max(buffer.length * 2, limit + len)];
				System.arraycopy(buffer, 0, bigger, 0, limit);
				buffer = bigger;
			}
			System.arraycopy(b, off, buffer, limit, len);
			limit += len;
		}

		public void close() {
			outputClosed = true;
		}
	}
}
