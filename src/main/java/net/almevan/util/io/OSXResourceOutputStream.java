/*
 * Writes a named resource of a file through OSXJNIWrapper in chunks, each placed at the offset
 * held in counter.
 */
package net.almevan.util.io;

import java.io.IOException;

import net.almevan.posix.OSXJNIWrapper;

public class OSXResourceOutputStream {

    private OSXJNIWrapper wrapper = null;

    int counter = 0;

    private String file = null;
    private String resourceName = null;

    public OSXResourceOutputStream(String file, String resourceName) {
        this.file = file;
        this.resourceName = resourceName;

        wrapper = new OSXJNIWrapper();
    }

    public void write(byte[] b, int size) throws IOException {
        int retVal = wrapper.writeResource(file, resourceName, b, counter, size);
        // Zero means success, and counter moves on by size for the next chunk; any other value
        // keeps the offset and throws.
        if(retVal==0) {
            counter += size;
        } else {
            throw new IOException("Cannot write extended attributes for "+file);
        }
    }
}
