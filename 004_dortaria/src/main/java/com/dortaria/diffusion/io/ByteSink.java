package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface to a target byte buffer destination.
 */
public interface ByteSink {

    /**
     * Writes up to the capacity of the destination buffer.
     *
     * @param destination The {@link ByteBuffer} to be written to
     * @return The number of bytes actually written
     * @throws IOException (see {@link java.io.IOException}) if there is an error
     *         that prevents further writes
     */
    int write(final ByteBuffer destination) throws IOException;
}
