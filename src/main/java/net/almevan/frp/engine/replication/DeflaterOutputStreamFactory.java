/*
 * Supplies IOStreamEngine with output streams that compress at the fastest level.
 */
package net.almevan.frp.engine.replication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.almevan.frp.engine.replication.io.IOStreamEngine;

class DeflaterOutputStreamFactory implements IOStreamEngine.OutputStreamFactory {
    
    /**
     * One Deflater is shared by every stream this factory returns; nowrap false writes the zlib
     * header that UnCompressThread's Inflater(false) reads.
     */
    Deflater deflater = new Deflater(Deflater.BEST_SPEED, false);

    public OutputStream getOutputStream(OutputStream out) throws IOException {
        return new DeflaterOutputStream(out, deflater);
    }
}
