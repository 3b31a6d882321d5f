/*
 * Wraps a range of one byte array and keeps the array as given rather than copying it. Its streams
 * walk that range with a position counted from offset, and toByteArray copies out just the range.
 */
package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 *
 * A {@link Bytes} implementation based on a single byte array.
 *
 *
 */
@Immutable
public final class ByteArrayBytes extends AbstractBytes {
    private final byte[] bytes;
    private final int offset;
    private final int length;

    /**
     * Constructor.
     *
     * @param bytes the bytes
     */
    public ByteArrayBytes(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Constructor.
     *
     * @param bytes the bytes
     * @param offset start offset from {@code bytes}
     * @param length length of these bytes
     */
    public ByteArrayBytes(byte[] bytes, int offset, int length) {
        // The caller must keep offset and length within bytes, because the array is shared rather
        // than copied.
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public BytesInputStream newInputStream() {
        return new ByteInputStreamImpl();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        buffer.put(bytes, offset, length);
    }

    @Override
    public void copyTo(OutputStream stream) throws IOException {
        stream.write(bytes, offset, length);
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /**
     * Simple InputStream implementation based on a byte array.
     */
    private final class ByteInputStreamImpl extends BytesInputStream {
        /**
         * Position counts from offset, so available is length minus position. Mark starts at 0, so
         * calling reset before any mark rewinds to the start of the range.
         */
        private int position = 0;
        private int mark = 0;

        @Override
        public Bytes toBytes() {
            int remaining = available();
            if (remaining == 0) {
                // An exhausted stream gives the shared empty instance rather than a zero-length
                // wrapper.
                return EMPTY_BYTES;
            }
            // The snapshot shares the same array. For example, with offset 2, length 5 and 3 bytes
            // already read, this gives a ByteArrayBytes over offset 5 with length 2.
            return new ByteArrayBytes(bytes, offset + position, remaining);
        }

        @Override
        public int read(ByteBuffer buffer, int length) {
            int remaining = available();
            if (remaining == 0) {
                return -1;
            }
            int n = Math.min(length, remaining);
            buffer.put(bytes, offset + position, n);
            position += n;
            return n;
        }

        @Override
        public int read() {
            if (available() == 0) {
                return -1;
            }
            // Masking to 0..255 keeps data bytes apart from the -1 end marker.
            return bytes[offset + position++] & 0xFF;
        }

        @Override
        public int read(byte[] b, int o, int l) {
            ArrayUtilities.checkBounds(b, o, l);
            int remaining = available();
            // At the end this returns -1 even when l is 0. While data remains, an l of 0 copies
            // nothing and returns 0.
            if (remaining == 0) {
                return -1;
            }
            int n = Math.min(l, remaining);
            if (n > 0) {
                System.arraycopy(bytes, offset + position, b, o, n);
                position += n;
            }
            return n;
        }

        @Override
        public long skip(long n) {
            // For non-negative n the skip is clamped to available, so position never runs past
            // length.
            long n2 = Math.min(n, available());
            position += n2;
            return n2;
        }

        @Override
        public int available() {
            return length - position;
        }

        @Override
        public void mark(int readAheadLimit) {
            // readAheadLimit is ignored, since the whole range stays readable.
            mark = position;
        }

        @Override
        public void reset() {
            position = mark;
        }
    }

}
