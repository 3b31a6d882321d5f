/*
 * Holds one byte sequence split across several arrays, kept in order and not copied, with the
 * total length summed once at construction. Bulk copies walk the arrays in turn. The stream class
 * keeps a cursor made of an array index and a position inside that array. currentBuffer() moves
 * that cursor past used-up or empty arrays, and every read, skip and toBytes goes through it
 * first.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytes} implementation that contains multiple arrays of bytes.
 */
@Immutable
final class ArraysIBytes extends AbstractIBytes {
    /**
     * The list of buffers containing the bytes.
     */
    private final byte[][] buffers;
    /**
     * The total length summed over all the buffers.
     */
    private final int length;

    /**
     * Construct.
     * @param buffers the list of byte buffers
     */
    ArraysIBytes(byte[][] buffers) {
        this.buffers = buffers;

        // An empty outer array gives length 0, and zero-length inner arrays add nothing.
        int sum = 0;
        for (byte[] buffer : buffers) {
            sum += buffer.length;
        }
        length = sum;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public IBytesInputStream newInputStream() {
        return new BytesInputStreamImpl();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        for (byte[] array : buffers) {
            buffer.put(array);
        }
    }

    @Override
    public void copyTo(OutputStream out) throws IOException {
        for (byte[] array : buffers) {
            out.write(array);
        }
    }

    @Override
    public byte[] toByteArray() {
        // The array is sized to the total length, so copying every buffer in order fills it
        // exactly.
        byte[] bytes = new byte[length];
        copyTo(ByteBuffer.wrap(bytes));
        return bytes;
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        // The remaining count drops by each whole buffer's size: with a limit of 5 over buffers of
        // 3 and 4, the first gives 3 bytes and the second gives 2.
        int remaining = length;
        for (byte[] buffer : buffers) {
            StringUtils.appendHex(sb, buffer, 0, Math.min(buffer.length, remaining));
            remaining -= buffer.length;
        }
    }

    @Override
    public String toString() {
        return String.format("[%d bytes in %d buffers]", Integer.valueOf(length), Integer.valueOf(buffers.length));
    }

    @NotThreadSafe
    private final class BytesInputStreamImpl extends IBytesInputStream {
        /**
         * The index of the buffer being read.
         */
        private int bufferIndex;
        /**
         * The position within that buffer of the next byte to read.
         */
        private int position;

        /**
         * The index of the buffer at the {@link #mark(int) mark}.
         */
        private int markBufferIndex;
        /**
         * The position within that buffer of the next byte at the {@link #mark(int) mark}.
         */
        private int markPosition;

        /**
         * Construct a new input stream positioned at the first byte.
         */
        BytesInputStreamImpl() {
            bufferIndex = 0;
            position = 0;

            markBufferIndex = 0;
            markPosition = 0;
        }

        @Override
        public IBytes toBytes() {
            // The first array is copied only when it has been partly read. Later arrays are shared
            // with this sequence. With arrays of 4 and 2 bytes and the cursor at position 1 of the
            // first, the result is the last 3 bytes of the first array, then the second array.
            byte[] current = currentBuffer();
            if (current == null) {
                return IBytes.EMPTY_BYTES;
            } else {
                byte[][] subBuffers = new byte[buffers.length - bufferIndex][];
                subBuffers[0] = position == 0 ? current : Arrays.copyOfRange(current, position, current.length);
                System.arraycopy(buffers, bufferIndex + 1, subBuffers, 1, subBuffers.length - 1);
                return new ArraysIBytes(subBuffers);
            }
        }

        /**
         * Return the buffer at the current position. Advance to the next buffer as necessary, if {@link #position} is
         * equal to the buffer length.
         * @return the current buffer
         */
        private byte[] currentBuffer() {
            // This recurses past each array whose bytes are all read, zero-length ones included,
            // so it only ever returns an array with at least one unread byte, or null at the end.
            if (bufferIndex >= buffers.length) {
                return null;
            } else {
                byte[] array = buffers[bufferIndex];
                assert position <= array.length;
                if (position == array.length) {
                    ++bufferIndex;
                    position = 0;
                    return currentBuffer();
                }
                return array;
            }
        }

        @Override
        public int read() {
            byte[] array = currentBuffer();
            if (array == null) {
                return -1;
            } else {
                return array[position++] & 0xFF;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) {
            ArrayUtilities.checkBounds(b, off, len);

            int lengthRead = 0;
            while (lengthRead < len) {
                byte[] array = currentBuffer();
                if (array != null) {
                    // currentBuffer() leaves at least one unread byte and lengthRead < len, so
                    // toCopy is positive.
                    int toCopy = Math.min(Math.min(array.length - position, len - lengthRead),
                                          b.length - off - lengthRead);
                    assert toCopy > 0;

                    System.arraycopy(array, position, b, off + lengthRead, toCopy);
                    lengthRead += toCopy;
                    position += toCopy;
                } else {
                    // This returns -1 only when the end comes before any byte is read. A partial
                    // read returns its count.
                    if (lengthRead == 0) {
                        lengthRead = -1;
                    }
                    break;
                }
            }
            return lengthRead;
        }

        @Override
        public int read(ByteBuffer buffer, int length) {
            // Unlike the array read, this returns 0 rather than -1 at the end.
            int lengthRead = 0;
            while (lengthRead < length) {
                byte[] array = currentBuffer();
                if (array != null) {
                    int readable = Math.min(array.length - position, length - lengthRead);
                    buffer.put(array, position, readable);
                    lengthRead += readable;
                    position += readable;
                } else {
                    break;
                }
            }
            return lengthRead;
        }

        @Override
        public long skip(long n) {
            // A non-positive n skips nothing and returns 0.
            long skipped = 0;
            while (skipped < n) {
                byte[] array = currentBuffer();
                if (array != null) {
                    long skip = Math.min(array.length - position, n - skipped);
                    skipped += skip;
                    position += skip;
                } else {
                    break;
                }
            }
            return skipped;
        }

        @Override
        public int available() {
            // Starting from -position removes the bytes already read in the current array. With
            // arrays of 4 and 2, bufferIndex 0 and position 1, the count is -1+4+2 = 5.
            int count = -position;
            for (int i = bufferIndex; i < buffers.length; ++i) {
                count += buffers[i].length;
            }
            return count;
        }

        @Override
        public void mark(int readlimit) {
            // readlimit is ignored as all data remains available
            markBufferIndex = bufferIndex;
            markPosition = position;
        }

        @Override
        public void reset() {
            // Without an earlier mark, this goes back to the first byte, because the constructor
            // zeroes the mark.
            bufferIndex = markBufferIndex;
            position = markPosition;
        }
    }
}
