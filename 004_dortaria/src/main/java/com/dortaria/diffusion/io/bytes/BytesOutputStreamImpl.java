package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A store of bytes that limits the amount of copying when the final length of the content is
 * not known in advance.
 *
 * In particular:
 * <ul>
 * <li> We keep a list of all the buffers that might hold data.
 * <li> Bytes are most efficiently added to the final buffer in the list
 * <li> When {@link #toBytes()} is called the content of the final buffer is copied to right size.  The existing buffers
 *   are used directly for the other bytes.
 * <li> The new bytes are faster to retrieve from {@link #toBytes()}, because we just copy the pointers to all the buffers.
 * </ul>
 *
 *
 */
@NotThreadSafe
public final class BytesOutputStreamImpl extends BytesOutputStream {

    /**
     * This is the size of the next buffer to allocate. It is multiplied by growthFactor after each
     * allocation.
     */
    private int bufferSize;
    private final double growthFactor;
    /**
     * All the buffers that hold written data.  Every buffer but the final one is full, so they can be shared
     * with {@link ByteArraysBytes}.
     */
    private byte[][] buffers = new byte[0][];
    /** Number of bytes available at end of current buffer.    */
    private int available = 0;

    /** Whether any more writes are allowed.    */
    private boolean isClosed;

    /**
     * Constructor with defaults.
     *
     */
    public BytesOutputStreamImpl() {
        // Gradual buffer growth is a way to handle streams that we do not predict the end of.
        this(32, 2);
    }

    /**
     * @param firstBufferSize the size of the first buffer allocated, at least 1.
     * @param growthFactor the factor by which each new buffer is larger than the previous one, at least 1.
     * @throws IllegalArgumentException if either value is too small
     */
    public BytesOutputStreamImpl(int firstBufferSize, double growthFactor) {
        if (firstBufferSize < 1 || growthFactor < 1) {
            throw new IllegalArgumentException(String.format("(%s, %s)", firstBufferSize, growthFactor));
        }
        this.bufferSize = firstBufferSize;
        this.growthFactor = growthFactor;
    }

    /**
     * @return the buffer for bytes to be added at the end of the stream (the current output buffer).
     *  Guaranteed to have space available.
     * @throws BytesStreamClosedException if the stream is closed
     */
    private byte[] bufferForWriting() throws BytesStreamClosedException {
        if (isClosed) {
            throw new BytesStreamClosedException();
        }
        // available > 0 means the last buffer has room. A new stream has no buffers and available
        // 0, so the first write allocates one.
        if (available > 0) {
            return buffers[buffers.length - 1];
        }
        else {
            byte[] newBuffer = new byte[bufferSize];
            // With the defaults 32 and 2, buffer sizes go 32, 64, 128 and so on. The cast
            // truncates, so 3 with factor 1.5 gives 4. A factor of 1 keeps every buffer the same
            // size.
            bufferSize = (int) (bufferSize * growthFactor);
            available = newBuffer.length;
            int newLength = buffers.length + 1;
            // The outer array is replaced, not changed in place, so snapshots holding the old
            // outer array do not see the new buffer.
            buffers = Arrays.copyOf(buffers, newLength);
            buffers[newLength - 1] = newBuffer;
            return newBuffer;
        }
    }

    @Override
    public void write(int b) throws BytesStreamClosedException {
        byte[] buffer = bufferForWriting();
        // The write slot is buffer.length - available, because available counts the free slots at
        // the end of the last buffer.
        buffer[buffer.length - available] = (byte) b;
        --available;
    }

    @Override
    public void write(byte[] b) throws BytesStreamClosedException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws BytesStreamClosedException {
        // Bounds are checked before anything is copied, so a bad range writes nothing.
        ArrayUtilities.checkBounds(b, off, len);
        int remaining = len;
        while (remaining > 0) {
            byte[] buffer = bufferForWriting();
            int part = Math.min(remaining, available);
            // off + len - remaining is the next unwritten source index. For example, with len 10
            // and remaining 4 it is off + 6.
            System.arraycopy(b, off + len - remaining, buffer, buffer.length - available, part);
            remaining -= part;
            available -= part;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Close the stream for future writes, but not for reads via {@link #toBytes()}.
     */
    @Override
    public void close() {
        isClosed = true;
    }

    /**
     * Reset the stream so that is can processes more writes.
     *
     * To prevent a misuse in the case where it was a mistake to reset(), the stream must not be closed.
     * @throws BytesStreamClosedException if the stream is closed
     */
    @Override
    public void reset() {
        if (isClosed) {
            throw new BytesStreamClosedException();
        }
        // Only the last, largest buffer is kept for reuse, and all of it becomes free. A full last
        // buffer may be shared with a snapshot, so a new buffer of the same size takes its place.
        if (buffers.length > 0) {
            byte[] lastBuffer = available > 0 ? buffers[buffers.length - 1] : new byte[buffers[buffers.length - 1].length];
            buffers = new byte[][] { lastBuffer };
            available = lastBuffer.length;
        }
        else {
            // No buffer has been allocated yet, so there is nothing to keep.
            available = 0;
        }
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        if (buffers.length > 0) {
            int finalIndex = buffers.length - 1;
            for (int i = 0; i < finalIndex; ++i) {
                buffer.put(buffers[i]);
            }
            byte[] finalBuffer = buffers[finalIndex];
            // Only the written part of the final buffer is copied.
            buffer.put(finalBuffer, 0, finalBuffer.length - available);
        }
    }

    @Override
    public void copyTo(OutputStream stream) throws IOException {
        if (buffers.length > 0) {
            int finalIndex = buffers.length - 1;
            for (int i = 0; i < finalIndex; ++i) {
                stream.write(buffers[i]);
            }
            byte[] finalBuffer = buffers[finalIndex];
            stream.write(finalBuffer, 0, finalBuffer.length - available);
        }
    }

    @Override
    public int length() {
        if (buffers.length == 0) {
            return 0;
        }
        int finalIndex = buffers.length - 1;
        // For example, buffers of 32 and 64 with available 50 give 32 + (64 - 50) = 46.
        int l = buffers[finalIndex].length - available;
        for (int i = 0; i < finalIndex; ++i) {
            l += buffers[i].length;
        }
        return l;
    }

    @Override
    public BytesInputStream newInputStream() {
        // The stream reads a snapshot taken at this call.
        return toBytes().newInputStream();
    }

    @Override
    public byte[] toByteArray() {
        return toBytes().toByteArray();
    }

    @Override
    public Bytes toBytes() {
        byte[][] bs;

        if (isClosed) {
            // Closed, so we can do fewer array copies
            bs = buffers;
            compactFinalBuffer(buffers);
            // The final buffer is now exactly full, so later calls do not compact it again.
            available = 0;
        } else {
            // Make a copy for snapshot, and shrink that copy
            bs = Arrays.copyOf(buffers, buffers.length);
            compactFinalBuffer(bs);
        }

        return new ByteArraysBytes(bs);
    }

    /**
     * Replace the final buffer in {@code bs} with a copy holding only the bytes written to it.
     * @param bs the buffers to compact
     */
    private void compactFinalBuffer(byte[][] bs) {
        // With available at 0 the final buffer is full and is shared as it is.
        if (bs.length > 0 && available > 0) {
            int finalIndex = buffers.length - 1;
            byte[] finalBuffer = buffers[finalIndex];
            bs[finalIndex] = Arrays.copyOf(finalBuffer, finalBuffer.length - available);
        }
    }

    @Override
    public String toString() {
        int l = 0;
        for (byte[] b: buffers) {
            l += b.length;
        }
        // Total capacity minus the free space at the end gives the bytes written.
        return String.format("[%d bytes in %d buffers, %s]", l - available, buffers.length, isClosed ? "CLOSED" : "OPEN");
    }
}
