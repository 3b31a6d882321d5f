package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An {@link IBytes} instance that contains no bytes.
 *
 */
final class EmptyIBytes extends AbstractIBytes {

    /**
     * Reusable empty byte array.
     */
    private final static byte [] EMPTY = new byte[0];

    /**
     * The shared instance of this class. We use a singleton
     * since it is immutable by nature.
     */
    public final static EmptyIBytes INSTANCE = new EmptyIBytes();

    /**
     * Enforced singleton.
     */
    private EmptyIBytes () {
    }

    /** The shared instance of the input stream */
    private final IBytesInputStream emptyStream = new EmptyBytesInputStream();

    @Override
    public int length() {
        return 0;
    }

    @Override
    public IBytesInputStream newInputStream() {
        // A single stream is shared by all callers. It holds no position or mark that could
        // change.
        return emptyStream;
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
    }

    @Override
    public void copyTo(OutputStream out) {
    }

    @Override
    public byte[] toByteArray() {
        // The same array is returned every time; a zero-length array has no content to change.
        return EMPTY;
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        // Output nothing
    }

    @Override
    public String toString() {
        return "[Empty bytes]";
    }

    /**
     * An implementation of the {@link IBytesInputStream} interface
     * that contains no data.
     *
     */
    private static final class EmptyBytesInputStream extends IBytesInputStream {

        @Override
        public int read(ByteBuffer buffer, int length) {
            // Returns 0 rather than -1, matching the other read(ByteBuffer, int) methods at the
            // end.
            return 0;
        }

        @Override
        public IBytes toBytes() {
            // The remainder of an empty stream is the shared empty instance.
            return INSTANCE;
        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public int read() {
            // Always at the end of the stream.
            return -1;
        }

        @Override
        public void mark(int readlimit) {
            // NOP
        }

        @Override
        public void reset() {
            // NOP
        }
    }

}
