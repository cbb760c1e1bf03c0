package net.almevan.frp.engine.replication;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import net.almevan.frp.engine.replication.io.IOStreamEngine;
import net.almevan.frp.engine.replication.io.OutputEngineInputStream;
import net.almevan.frp.engine.replication.io.Streams;

import org.junit.Test;

/** A file is deflated while read (FileUtils.engineCompress) and inflated as UnCompressThread does. */
public class CompressStreamTest {

    @Test
    public void deflatedWhileReadInflatesBackToInput() throws Exception {
        byte[] data = new byte[100000];
        Random random = new Random(3);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + random.nextInt(4));
        }

        IOStreamEngine engine = new IOStreamEngine(new ByteArrayInputStream(data), new DeflaterOutputStreamFactory());
        InputStream deflating = new OutputEngineInputStream(engine);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        int first = deflating.read();
        deflated.write(first);
        Streams.io(deflating, deflated);
        deflating.close();

        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        Streams.io(new InflaterInputStream(new ByteArrayInputStream(deflated.toByteArray())), inflated);
        assertArrayEquals(data, inflated.toByteArray());
    }
}
