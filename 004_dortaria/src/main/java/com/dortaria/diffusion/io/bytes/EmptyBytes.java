/*
 * Provides the single zero-length Bytes, whose operations do nothing or report end of data at
 * once, and whose one shared stream has no state to advance.
 */
package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 *
 * A {@link Bytes} consisting of no bytes.
 *
 *
 */
final class EmptyBytes extends AbstractBytes {
    public static final EmptyBytes INSTANCE = new EmptyBytes();

    private EmptyBytes() {
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public BytesInputStream newInputStream() {
        // One stream serves every caller because it holds no position, and read, mark and reset
        // cannot change it.
        return emptyStream;
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
    }

    @Override
    public void copyTo(OutputStream stream) {
    }

    @Override
    public byte[] toByteArray() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "[Empty bytes]";
    }

    /**
     * Simple (and immutable).
     */
    private final class EmptyBytesInputStream extends BytesInputStream {
        @Override
        public int read() {
            return -1;
        }

        @Override
        public void mark(int readAheadLimit) {
        }

        @Override
        public void reset() {
        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public Bytes toBytes() {
            // Whatever is left of an empty stream is the empty instance itself.
            return INSTANCE;
        }

        @Override
        public int read(ByteBuffer buffer, int length) {
            // This reports end of data at once and leaves the buffer untouched.
            return -1;
        }
    }

    /**
     * This is set per instance when INSTANCE is built, before any call to newInputStream can read
     * it.
     */
    private final BytesInputStream emptyStream = new EmptyBytesInputStream();


}
