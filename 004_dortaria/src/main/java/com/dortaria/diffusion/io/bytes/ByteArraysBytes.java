package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A {@link Bytes} implementation based on an array of byte arrays.  In general
 * this class uses the byte arrays as provided by the caller, but it is
 * designed so that its internal {@code byte[]} storage is very hard to change
 * (it is private, and all methods that return it make sure 'copies' are
 * appropriate).
 *
 * Note that, although this class guarantees it never exposes the underlying
 * {@code byte[]} array, it cannot prevent an inner buffer being changed.
 * The caller of the constructor must ensure inner arrays are not altered.
 *
 */
@Immutable
final class ByteArraysBytes extends AbstractBytes {

    private final byte[][] buffers;
    private final int length;

    /**
     * Constructor
     *
     * @param buffers The byte arrays that represent this object, which can be any length.
     */
    ByteArraysBytes(byte[][] buffers) {
        // The outer array is stored without copying, and the inner arrays are shared as well.
        this.buffers = buffers;
        int l = 0;
        for (byte[] b: buffers) {
            // A null inner array throws NullPointerException here.
            l += b.length;
        }
        this.length = l;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public BytesInputStream newInputStream() {
        return new BytesInputStreamImpl();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        for (byte[] b: buffers) {
            buffer.put(b);
        }
    }

    @Override
    public void copyTo(OutputStream stream) throws IOException {
        for (byte[] b: buffers) {
            stream.write(b);
        }
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[length];
        copyTo(ByteBuffer.wrap(result));
        return result;
    }

    @Override
    public String toString() {
        return String.format("[%d bytes in %d buffers]", length, buffers.length);
    }

    /**
     * {@link BytesInputStream} implementation based on a {@link ByteArraysBytes}
     */
    private final class BytesInputStreamImpl extends BytesInputStream {
        private int bufferIndex = 0;    // Always points to current source buffer
        private int position = 0;       // Current position in the source buffer.

        // State preserved by mark()
        private int markBufferIndex = 0;
        private int markPosition = 0;

        @Override
        public Bytes toBytes() {
            byte[] cb = currentBuffer();
            if (cb == null) {
                // Stream is already at end.  There are no bytes left.
                return EMPTY_BYTES;
            } else {
                // Create new array comprising: rest of current buffer + rest of subsequent buffers.
                byte[][] snapshot = new byte[buffers.length - bufferIndex][];
                // With nothing read from the current buffer it is shared. Otherwise only its
                // unread tail is copied.
                snapshot[0] = (position == 0) ? cb : Arrays.copyOfRange(cb, position, cb.length);
                // Later buffers are shared by reference. The stream's own read position is not
                // advanced.
                System.arraycopy(buffers, bufferIndex + 1, snapshot, 1, snapshot.length - 1);
                return new ByteArraysBytes(snapshot);
            }
        }

        /**
         * Obtain the current source buffer, and ensure we point at a real byte.
         *
         * @return the current buffer, or {@code null} if we have reached the end.
         */
        private byte[] currentBuffer() {
            // This call also moves bufferIndex past exhausted or zero-length buffers, so toBytes
            // and available see the moved position.
            if (bufferIndex >= buffers.length) {
                return null;
            } else {
                byte[] b = buffers[bufferIndex];
                assert position <= b.length;
                // The recursion passes over any run of empty inner arrays, so a returned buffer
                // always has at least one unread byte.
                if (position == b.length) {
                    // Current buffer exhausted, move to start of next buffer.
                    ++bufferIndex;
                    position = 0;
                    return currentBuffer();
                }
                return b;
            }
        }

        @Override
        public int read() {
            byte[] cb = currentBuffer();
            if (cb == null) {
                return -1;
            }
            // currentBuffer has already stepped past exhausted buffers, so position indexes a real
            // byte.
            return cb[position++] & 0xff;
        }

        @Override
        public int read(byte[] b, int o, int l) {
            ArrayUtilities.checkBounds(b, o, l);
            int written = 0;

            while (written < l) {
                byte[] cb = currentBuffer();
                if (cb != null) {
                    // Can't read past the end of the current block.
                    // Normally we want to read l bytes, but we must protect against bugged buffer overruns in the source.
                    int n = Math.min(Math.min(cb.length - position, l - written), b.length - o - written);
                    // This holds because currentBuffer returns only buffers with an unread byte,
                    // written is below l, and checkBounds limited l to the space in b.
                    assert n > 0;
                    System.arraycopy(cb, position, b, o + written, n);
                    written += n;
                    position += n;
                } else {
                    // Run out of buffer, might need to return end-of-stream marker.
                    if (written == 0) {
                        // -1 is returned only when nothing was copied. With l of 0 the loop never
                        // runs and 0 is returned.
                        return -1;
                    } else {
                        break;
                    }
                }
            }
            return written;
        }

        @Override
        public int read(ByteBuffer buffer, int l) {
            int written = 0;

            while (written < l) {
                byte[] cb = currentBuffer();
                if (cb != null) {
                    // Can't read past the end of the current block.
                    int n = Math.min(cb.length - position, l - written);
                    // If the buffer overflows, put throws and this block is not consumed, but
                    // blocks copied in earlier iterations stay consumed.
                    buffer.put(cb, position, n);
                    written += n;
                    position += n;
                } else {
                    // Run out of buffer, might need to return end-of-stream marker.
                    if (written == 0) {
                        return -1;
                    } else {
                        break;
                    }
                }
            }
            return written;
        }

        @Override
        public long skip(long l) {
            long skipped = 0;

            while (skipped < l) {
                byte[] cb = currentBuffer();
                // The skip stops at the end, so the result may be smaller than requested.
                if (cb == null) {
                    break;
                }
                // Can't skip past the end of the current block.
                long n = Math.min(cb.length - position, l - skipped);
                skipped += n;
                position += n;
            }
            return skipped;
        }

        @Override
        public int available() {
            // Pessimistic count of bytes.  We only know about those we can directly read.
            int result = -position;
            // For example, buffers of lengths 3 and 4 with bufferIndex 0 and position 2 give -2 +
            // 3 + 4 = 5.
            for (int i = bufferIndex; i < buffers.length; ++i) {
                result += buffers[i].length;
            }
            return result;
        }

        /**
         * {@inheritDoc}
         *
         * {@code readAheadLimit} is ignored and assumed to be at least the maximum readable bytes (i.e. the length
         * of the source).
         */
        @Override
        public void mark(int readAheadLimit) {
            // The inner arrays never change, so a saved index and position stay valid for any
            // later reset.
            markBufferIndex = bufferIndex;
            markPosition = position;
        }

        @Override
        public void reset() {
            // A mark taken at the end of a buffer is repaired by currentBuffer on the next read.
            bufferIndex = markBufferIndex;
            position = markPosition;
        }
    }
}
