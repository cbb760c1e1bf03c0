package net.almevan.frp.engine.replication.bytesync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.metastatic.rsync.Configuration;
import org.metastatic.rsync.Delta;
import org.metastatic.rsync.DeltaDecoder;

/**
 * An extension to the base delta encoder/decoder classes in the JarSync
 * package that marshal using standard Java serialization.
 */
public class JarsyncDeltaDecoder extends DeltaDecoder {

	private DataInputStream dis;

	/**
	 * Constructs a new DeltaDecoder that gets data from the given
	 * InputStream, and with the given configuration.
	 * 
	 * @param config
	 *            The configuration.
	 * @param in
	 *            The InputStream.
	 */
	public JarsyncDeltaDecoder(Configuration config, InputStream in) {
		super(config, in);
		dis = new DataInputStream(in);
	}

	/**
	 * Read in one Delta.
	 * 
	 * @return The Delta, or null at the end marker.
	 * @exception IOException
	 *                If reading the Delta fails.
	 */
	public Delta read() throws IOException {
		int len = 0;
		if ((len = dis.readInt()) == 0)
			return null;
		byte[] buf = new byte[len];
		dis.readFully(buf);
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		ObjectInputStream ois = new ObjectInputStream(bis) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class c = super.resolveClass(desc);
				if (Delta.class.isAssignableFrom(c) || (c.isArray() && c.getComponentType().isPrimitive()))
					return c;
				throw new InvalidClassException(desc.getName(), "unexpected class in delta stream");
			}

			protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("unexpected proxy class in delta stream");
			}
		};
		Delta d = null;
		try {
			d = (Delta) ois.readObject();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		return d;
	}

}
