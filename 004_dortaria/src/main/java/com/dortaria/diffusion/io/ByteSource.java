package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A source of bytes, such as a network channel.
 */
public interface ByteSource {

    /**
     * Read bytes into a buffer.
     *
     * @param destination the buffer to read into
     * @return the number of bytes read, or -1 at the end of the stream
     * @throws IOException if the read fails
     */
    int read(final ByteBuffer destination) throws IOException;
}
