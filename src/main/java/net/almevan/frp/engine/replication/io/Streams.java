package net.almevan.frp.engine.replication.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Streams {

	private static final int BUFFER_SIZE = 8192;

	private Streams() {
	}

	/**
	 * Copies everything left in in to out; neither stream is closed.
	 */
	public static void io(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int amount;
		while ((amount = in.read(buffer)) >= 0) {
			out.write(buffer, 0, amount);
		}
		out.flush();
	}
}
