package net.almevan.frp.engine.replication.bytesync;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.metastatic.rsync.Configuration;
import org.metastatic.rsync.Delta;
import org.metastatic.rsync.DeltaEncoder;

/**
 * An extension to the base delta encoder/decoder classes in the JarSync
 * package that marshal using standard Java serialization.
 */
public class JarsyncDeltaEncoder extends DeltaEncoder {

	private DataOutputStream dos;

	/**
	 * Constructs a new DeltaEncoder that writes to the given OutputStream,
	 * and with the given configuration.
	 * 
	 * @param config
	 *            The configuration.
	 * @param out
	 *            The OutputStream.
	 */
	public JarsyncDeltaEncoder(Configuration config, OutputStream out) {
		super(config, out);
		dos = new DataOutputStream(out);
	}

	/**
	 * Writes out a Delta object, prefixed by its serialized length.
	 * 
	 * @param delta
	 *            The Delta to write.
	 * @exception IOException
	 *                If writing the Delta fails.
	 */
	public void write(Delta delta) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(delta);
		byte[] bytes = bos.toByteArray();
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}

	/**
	 * Writes the end marker (a zero length).
	 * 
	 * @exception IOException
	 *                If the act of finalization fails.
	 */
	public void doFinal() throws IOException {
		dos.writeInt(0);
	}

	/**
	 * Returns true if this Encoder requires ordered input.
	 * 
	 * @return true
	 */
	public boolean requiresOrder() {
		return true;
	}

}
