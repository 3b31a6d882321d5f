package com.dortaria.diffusion.io.nio;

/**
 * A network channel that can be written to without blocking the writer.
 */
public interface NonBlockingWritableNetworkChannel {

    /**
     * Close the channel.
     */
    void close();
}
