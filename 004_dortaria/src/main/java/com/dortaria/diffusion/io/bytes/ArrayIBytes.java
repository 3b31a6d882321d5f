package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytes} implementation that wraps a byte array.
 */
@Immutable
public final class ArrayIBytes extends AbstractIBytes {
    private final byte[] bytes;
    private final int offset;
    private final int length;

    public ArrayIBytes(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * The array is shared, not copied. The window is [offset, offset + length), and stream
     * positions count from offset.
     */
    public ArrayIBytes(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @param bytes an array, which is not copied
     * @return a byte sequence over the whole array
     */
    public static ArrayIBytes toArrayIBytes(byte[] bytes) {
        return new ArrayIBytes(bytes);
    }

    /**
     * @param bytes an array, which is not copied
     * @param offset the index of the first byte
     * @param length the number of bytes
     * @return a byte sequence over the range of the array
     */
    public static ArrayIBytes toArrayIBytes(byte[] bytes, int offset, int length) {
        return new ArrayIBytes(bytes, offset, length);
    }

    /**
     * @param bytes a byte sequence
     * @return the sequence itself if it is an {@code ArrayIBytes}, else a copy in one
     */
    public static ArrayIBytes toArrayIBytes(IBytes bytes) {
        return bytes instanceof ArrayIBytes ? (ArrayIBytes) bytes : new ArrayIBytes(bytes.toByteArray());
    }

    /**
     * @return the array that holds the bytes, not a copy: it must not be changed
     */
    public byte[] bytes() {
        return bytes;
    }

    /**
     * @return the index of the first byte in {@link #bytes()}
     */
    public int offset() {
        return offset;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public IBytesInputStream newInputStream() {
        return new ByteInputStreamImpl();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        buffer.put(bytes, offset, length);
    }

    @Override
    public void copyTo(OutputStream out) throws IOException {
        out.write(bytes, offset, length);
    }

    @Override
    public byte[] toByteArray() {
        // When the window covers the whole array, the backing array itself is returned without a
        // copy.
        if (offset == 0 && length == bytes.length) {
            return bytes;
        } else {
            return Arrays.copyOfRange(bytes, offset, offset + length);
        }
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        StringUtils.appendHex(sb, bytes, offset, Math.min(this.length, length));
    }

    @NotThreadSafe
    private final class ByteInputStreamImpl extends IBytesInputStream {
        private int position;
        private int mark;

        @Override
        public IBytes toBytes() {
            int available = available();
            if (available == 0) {
                return IBytes.EMPTY_BYTES;
            }
            // The result shares the backing array and starts at the stream's current position.
            return new ArrayIBytes(bytes, offset + position, available);
        }

        @Override
        public int read(ByteBuffer buffer, int length) {
            int available = available();
            // At the end this returns 0, not -1, unlike read() and read(byte[], int, int).
            if (available == 0) {
                return 0;
            }

            int readable = Math.min(length, available);
            buffer.put(bytes, offset + position, readable);
            position += readable;

            return readable;
        }

        @Override
        public int read() {
            if (available() == 0) {
                return -1;
            }
            return bytes[offset + position++] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            ArrayUtilities.checkBounds(b, off, len);

            int available = available();
            // At the end this returns -1 even when len is 0. Otherwise a zero len reads 0 bytes.
            if (available == 0) {
                return -1;
            }

            int readable = Math.min(len, available);
            if (readable > 0) {
                System.arraycopy(bytes, offset + position, b, off, readable);
                position += readable;
            }

            return readable;
        }

        @Override
        public long skip(long n) {
            // Clamped to available, so a large n stops at the end.
            long skipped = Math.min(n, available());
            position += skipped;
            return skipped;
        }

        @Override
        public int available() {
            return length - position;
        }

        @Override
        public void mark(int readlimit) {
            // readlimit is ignored because every byte stays in the array. mark starts at 0, so
            // reset without a mark goes back to the start.
            mark = position;
        }

        @Override
        public void reset() {
            position = mark;
        }
    }
}
