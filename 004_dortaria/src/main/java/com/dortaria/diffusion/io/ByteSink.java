package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface to a target byte buffer destination.
 */
public interface ByteSink {

    /**
     * Writes the remaining bytes of the buffer, blocking until all are written.
     *
     * @param buffer The {@link ByteBuffer} to be written
     * @param writeTimeout the time to wait for the destination to accept the bytes
     * @return The number of bytes actually written
     * @throws IOException (see {@link java.io.IOException}) if there is an error
     *         that prevents further writes
     */
    int write(ByteBuffer buffer, long writeTimeout) throws IOException;
}
