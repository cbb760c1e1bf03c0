/*
 * Reads a named resource of a file through OSXJNIWrapper; counter holds the read position, each
 * read advances it by the count the wrapper returns, and reset sets it back to zero.
 */
package net.almevan.util.io;

import java.io.IOException;

import net.almevan.posix.OSXJNIWrapper;

public class OSXResourceInputStream {

    private OSXJNIWrapper wrapper = null;

    int counter = 0;
    int available;

    private String file = null;
    private String resourceName = null;

    public OSXResourceInputStream(String file, String resourceName) throws IOException {
        this.file = file;
        this.resourceName = resourceName;

        wrapper = new OSXJNIWrapper();
        // The size is fetched once here; available() returns this value, and reads never change
        // it.
        available = wrapper.getResourceSize(file, resourceName);
    }

    public int available() throws IOException {
        return available;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int read = wrapper.readResource(file, resourceName, b, off);     
        counter += read;
        return read;
    }

    public int read(byte b[]) throws IOException {
        // counter is passed as the resource offset, so each call continues where the previous read
        // stopped.
        int read = wrapper.readResource(file, resourceName, b, counter);     
        counter += read;
        return read;
    }

    public synchronized void reset() throws IOException {
        counter = 0;
    }
}
