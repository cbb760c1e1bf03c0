package net.almevan.frp.engine.replication.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OutputEngine that copies an InputStream, a buffer at a time, through an OutputStream made
 * by its OutputStreamFactory (a compressing stream, say) to the output it was initialized with.
 * At the end of the input the factory's stream is closed, which closes that output too.
 */
public class IOStreamEngine implements OutputEngine {

	private static final int BUFFER_SIZE = 8192;

	private InputStream in;

	private OutputStreamFactory factory;

	private byte[] buffer = new byte[BUFFER_SIZE];

	private OutputStream out;

	public IOStreamEngine(InputStream in, OutputStreamFactory factory) {
		this.in = in;
		this.factory = factory;
	}

	public void initialize(OutputStream out) throws IOException {
		this.out = factory.getOutputStream(out);
	}

	public void execute() throws IOException {
		int amount = in.read(buffer);
		if (amount < 0) {
			out.close();
		} else {
			out.write(buffer, 0, amount);
		}
	}

	public void finish() throws IOException {
		in.close();
	}

	/**
	 * Makes the stream the engine writes through.
	 */
	public static interface OutputStreamFactory {

		public OutputStream getOutputStream(OutputStream out) throws IOException;

	}
}
