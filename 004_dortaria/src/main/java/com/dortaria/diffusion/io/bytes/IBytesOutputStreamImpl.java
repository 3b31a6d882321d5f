package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytesOutputStream} implementation.
 */
@NotThreadSafe
public final class IBytesOutputStreamImpl extends IBytesOutputStream {
    /**
     * The size of the next buffer to allocate.
     */
    private int bufferSize;
    /**
     * Buffer growth factor.
     */
    private final double growthFactor;
    /**
     * Buffers holding the written data. Only the last buffer may be partly filled.
     */
    private byte[][] buffers = new byte[0][];
    /**
     * Number of available bytes in the last buffer, 0 if no more bytes in the last buffer or no more buffers left.
     */
    private int available = 0;
    /**
     * <tt>true</tt> when the stream has been closed and cannot be written to.
     */
    private boolean isClosed;

    /**
     * Construct with initial buffer size of 32 bytes and a growth factor of 2.
     */
    public IBytesOutputStreamImpl() {
        this(32, 2.0);
    }

    /**
     * @return a new stream for the calling thread to write to and take the bytes of. Streams are
     *         not reused, because the bytes taken from one may share its buffers.
     */
    public static IBytesOutputStreamImpl forThread() {
        return new IBytesOutputStreamImpl();
    }

    /**
     * Construct with the initial buffer size and a growth factor to increase the buffer size each time
     * a new buffer is allocated.
     * @param initialBufferSize the initial buffer size
     * @param buffersGrowthFactor the growth factor
     * @throws IllegalArgumentException initial size less than 1, growth factor less than 1
     */
    public IBytesOutputStreamImpl(int initialBufferSize, double buffersGrowthFactor) {
        // These checks ensure every new buffer is at least one byte and sizes never shrink. A
        // factor of 1 keeps all buffers the same size.
        if (initialBufferSize < 1 || buffersGrowthFactor < 1.0) {
            throw new IllegalArgumentException(String.format("(%s, %s)",
                                                             Integer.valueOf(initialBufferSize),
                                                             Double.valueOf(buffersGrowthFactor)));
        }
        bufferSize = initialBufferSize;
        growthFactor = buffersGrowthFactor;
    }

    /**
     * @return buffer to write the next byte to, allocates if necessary
     * @throws IBytesStreamClosedException if the stream has been closed
     */
    private byte[] bufferForWriting() throws IBytesStreamClosedException {
        // Every write goes through here, so any write after close fails.
        if (isClosed) {
            throw new IBytesStreamClosedException();
        }
        // While available is above 0, the last buffer still has room and is reused.
        if (available > 0) {
            return buffers[buffers.length - 1];
        }

        final byte[] buffer = new byte[bufferSize];
        // The compound assignment truncates to int. For example, 32 with factor 1.5 gives 48 and
        // then 72, while 5 with factor 1.1 stays at 5.
        bufferSize *= growthFactor;
        available = buffer.length;

        final int length = buffers.length + 1;
        // The outer array grows by one slot per allocation. Earlier buffers are kept as they are.
        buffers = Arrays.copyOf(buffers, length);
        buffers[length - 1] = buffer;
        return buffer;
    }

    @Override
    public void write(int b) throws IBytesStreamClosedException {
        byte[] buffer = bufferForWriting();
        // buffer.length - available is the first unused index. For example, a 32-byte buffer with
        // 30 available is written at index 2.
        buffer[buffer.length - available] = (byte) b;
        --available;
    }

    @Override
    public void write(byte[] b) throws IBytesStreamClosedException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IBytesStreamClosedException {
        ArrayUtilities.checkBounds(b, off, len);

        int remaining = len;
        while (remaining > 0) {
            byte[] buffer = bufferForWriting();
            int writing = Math.min(remaining, available);

            // off + len - remaining is the next unread source index. Each pass fills the last
            // buffer to its end before a new one is allocated.
            System.arraycopy(b, off + len - remaining, buffer, buffer.length - available, writing);

            remaining -= writing;
            available -= writing;
        }
    }

    @Override
    public void close() {
        // close only sets a flag. The buffers are kept, so length, copyTo and toBytes still work
        // afterwards.
        isClosed = true;
    }

    @Override
    public void reset() {
        if (isClosed) {
            throw new IBytesStreamClosedException();
        }
        // Keeps only the last buffer, which is the largest when the growth factor is above 1, and
        // marks it as empty. Its old bytes are overwritten by later writes. A full last buffer may
        // be shared with an earlier result, so a new one of the same size takes its place.
        if (buffers.length > 0) {
            byte[] lastBuffer = buffers[buffers.length - 1];
            if (available == 0) {
                lastBuffer = new byte[lastBuffer.length];
            }
            buffers = new byte[][] {lastBuffer};
            available = lastBuffer.length;
        } else {
            available = 0;
        }
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        if (buffers.length > 0) {
            int last = buffers.length - 1;
            for (int i = 0; i < last; ++i) {
                buffer.put(buffers[i]);
            }
            byte[] lastBuffer = buffers[last];
            // Only the written part of the last buffer is copied; earlier buffers are always full.
            buffer.put(lastBuffer, 0, lastBuffer.length - available);
        }
    }

    @Override
    public void copyTo(OutputStream out) throws IOException {
        if (buffers.length > 0) {
            int last = buffers.length - 1;
            for (int i = 0; i < last; ++i) {
                out.write(buffers[i]);
            }
            byte[] lastBuffer = buffers[last];
            out.write(lastBuffer, 0, lastBuffer.length - available);
        }
    }

    @Override
    public int length() {
        if (buffers.length == 0) {
            return 0;
        }
        int last = buffers.length - 1;
        // Every buffer except the last is full. The last holds its length minus available bytes.
        int length = buffers[last].length - available;
        for (int i = 0; i < last; ++i) {
            length += buffers[i].length;
        }
        return length;
    }

    @Override
    public IBytesInputStream newInputStream() {
        return toBytes().newInputStream();
    }

    @Override
    public byte[] toByteArray() {
        return toBytes().toByteArray();
    }

    @Override
    public IBytes toBytes() {
        byte[][] result;
        // Once closed, no write can reach the buffers, so the outer array is handed over uncopied.
        // The trimmed last buffer replaces the original, and available 0 marks it full, so
        // length() is unchanged.
        if (isClosed) {
            result = buffers;
            compactFinalBuffer(buffers);
            available = 0;
        } else {
            // While open, the result gets its own outer array. The last buffer is copied only when
            // it is partly filled; full buffers are shared with the result.
            result = Arrays.copyOf(buffers, buffers.length);
            compactFinalBuffer(result);
        }
        return new ArraysIBytes(result);
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        toBytes().appendHex(sb, length);
    }

    /**
     * Set the final buffer to exclude the unused bytes at the end.
     * @param result the results to modify
     */
    private void compactFinalBuffer(byte[][] result) {
        if (result.length > 0 && available > 0) {
            // Reads the last buffer from buffers, which is the same array as result's last entry
            // until it is replaced here.
            int index = buffers.length - 1;
            byte[] lastBuffer = buffers[index];
            result[index] = Arrays.copyOf(lastBuffer, lastBuffer.length - available);
        }
    }

    @Override
    public String toString() {
        // Gives the same total as length(): the full capacity minus the unused tail of the last
        // buffer.
        int sizes = 0;
        for (byte[] b : buffers) {
            sizes += b.length;
        }
        return String.format("[%d bytes in %d buffers, %s]",
                             Integer.valueOf(sizes - available),
                             Integer.valueOf(buffers.length),
                             isClosed ? "CLOSED" : "OPEN");
    }
}
