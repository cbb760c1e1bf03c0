package net.almevan.frp.engine.replication;

public interface SessionBuffer {
    /**
     * Get a buffer to be used for IO.
     * @return The buffer
     */
    public byte[] getBuffer(int out_size);
}
