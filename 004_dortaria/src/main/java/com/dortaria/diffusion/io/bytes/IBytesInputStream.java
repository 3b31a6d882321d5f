package com.dortaria.diffusion.io.bytes;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream} that reads an {@link IBytes} and never fails.
 */
public abstract class IBytesInputStream extends InputStream {

    /**
     * @return the bytes not yet read, without copying where possible
     */
    public abstract IBytes toBytes();

    /**
     * Read up to {@code length} bytes into a buffer.
     *
     * @param buffer the buffer to fill
     * @param length the most bytes to read
     * @return the number of bytes read, 0 at the end of the stream
     */
    public abstract int read(ByteBuffer buffer, int length);

    @Override
    public abstract int read();

    @Override
    public int read(byte[] b, int off, int len) {
        ArrayUtilities.checkBounds(b, off, len);
        int count = 0;
        while (count < len) {
            final int data = read();
            if (data == -1) {
                return count == 0 ? -1 : count;
            }
            b[off + count++] = (byte) data;
        }
        return count;
    }

    @Override
    public abstract int available();

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public abstract void mark(int readlimit);

    @Override
    public abstract void reset();

    @Override
    public void close() {
        // Nothing to release.
    }
}
