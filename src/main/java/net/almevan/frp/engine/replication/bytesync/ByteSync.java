package net.almevan.frp.engine.replication.bytesync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Differential transfer of a file of which the other side holds an older copy: the holder of
 * the old copy sends the checksums of its blocks, the holder of the new copy answers with a
 * reconstructor (the blocks to copy and the new data), and the old copy is rebuilt from it.
 */
public interface ByteSync {

	/**
	 * @return a block length suited to a file of size bytes
	 */
	public int adaptBlockLength(long size);

	public void setOptions(ByteSyncOptions opts);

	/**
	 * @return the checksums of the blocks of file
	 * @throws AbortByteSyncException
	 *             if file has no blocks to compare
	 */
	public Serializable createChecksumPairs(String file) throws AbortByteSyncException, IOException;

	/**
	 * @return the number of blocks in checksums made by createChecksumPairs
	 */
	public int checksumPairsSize(Serializable csums);

	/**
	 * Writes to out the reconstructor that turns the file of csums into file.
	 * 
	 * @throws AbortByteSyncException
	 *             if csums holds no blocks
	 */
	public void createFileConstructor(String file, Serializable csums, OutputStream out)
			throws AbortByteSyncException, IOException;

	/**
	 * Rebuilds the new file from file and the reconstructor read from in, writing it beside file
	 * under the name prefix + file's name.
	 */
	public void reconstructFile(String file, InputStream in, String prefix) throws IOException;

}
