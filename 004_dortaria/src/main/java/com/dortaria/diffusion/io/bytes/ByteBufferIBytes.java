/*
 * Presents the remaining bytes of a ByteBuffer as a byte sequence. Array-backed buffers become
 * ArrayIBytes over the same array, and others are wrapped in a read-only slice. Each stream works
 * on its own duplicate of that slice, so the streams keep separate positions, limits and marks
 * while sharing the content.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * An {@link IBytes} implementation that wraps a {@link ByteBuffer}.
 *
 * <p>It is important to do no other I/O on the buffer.
 */
@ThreadSafe
public final class ByteBufferIBytes extends AbstractIBytes {
    /**
     * Create a ByteBuffer-backed IBytes. Use an ArrayIBytes
     * instead if the ByteBuffer is backed by an array.
     * The buffer's position is advanced to the end.
     * @param buffer the byte buffer
     * @return the IBytes
     */
    public static IBytes wrapBuffer(ByteBuffer buffer) {
        IBytes result;
        if (buffer.hasArray()) {
            // The bytes are shared, not copied. With arrayOffset 2, position 3 and remaining 5,
            // the result covers array indexes 5 to 9.
            result = new ArrayIBytes(
                buffer.array(),
                buffer.arrayOffset() + buffer.position(),
                buffer.remaining());
        }
        else {
            result = new ByteBufferIBytes(buffer);
        }
        // Either way, the caller's buffer is left fully consumed.
        buffer.position(buffer.limit());
        return result;
    }

    private final ByteBuffer source;

    /**
     * Constructor for use by factory method. Wraps a read-only slice of the remaining bytes.
     * @param source the buffer to wrap
     */
    private ByteBufferIBytes(ByteBuffer source) {
        // Slicing puts position 0 at the caller's position, so capacity equals the number of
        // wrapped bytes.
        this.source = source.slice().asReadOnlyBuffer();
    }

    @Override
    public int length() {
        return source.capacity();
    }

    @Override
    public IBytesInputStream newInputStream() {
        return new ByteInputStreamImpl(source.duplicate());
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        // A duplicate is used so the shared source position never moves.
        buffer.put(source.duplicate());
    }

    @Override
    public void copyTo(OutputStream out) throws IOException {
        // Absolute get reads each byte without moving the source position.
        for (int index = 0; index < source.capacity(); ++index) {
            out.write(source.get(index));
        }
    }

    @Override
    public byte[] toByteArray() {
        // remaining() equals capacity here because the source's own position is never changed.
        byte[] toBytes = new byte[source.remaining()];
        source.duplicate().get(toBytes);
        return toBytes;
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        StringUtils.appendHex(sb, source, length);
    }

    @NotThreadSafe
    private static final class ByteInputStreamImpl extends IBytesInputStream {
        private final ByteBuffer streamBuffer;

        ByteInputStreamImpl(ByteBuffer sourceBuffer) {
            streamBuffer = sourceBuffer;
        }

        @Override
        public IBytes toBytes() {
            int available = available();
            if (available == 0) {
                return IBytes.EMPTY_BYTES;
            }
            // The constructor slices from the stream's current position, so the result holds just
            // the unread bytes and later reads on this stream do not affect it.
            return new ByteBufferIBytes(streamBuffer);
        }

        @Override
        public int read(ByteBuffer buffer, int length) {
            int available = available();
            if (available == 0) {
                return 0;
            }

            int readable = Math.min(length, available);
            // The limit is narrowed so that put copies only readable bytes and advances the
            // position, then it is restored. Capacity is the original end of the slice.
            streamBuffer.limit(streamBuffer.position() + readable);
            buffer.put(streamBuffer);
            streamBuffer.limit(streamBuffer.capacity());

            return readable;
        }

        @Override
        public int read() {
            if (available() == 0) {
                return -1;
            }
            return streamBuffer.get() & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            ArrayUtilities.checkBounds(b, off, len);

            int available = available();
            if (available == 0) {
                return -1;
            }

            int readable = Math.min(len, available);
            if (readable > 0) {
                streamBuffer.get(b, off, readable);
            }

            return readable;
        }

        @Override
        public long skip(long n) {
            // The cast cannot overflow because the value is at most available(), an int.
            int skipped = (int) Math.min(n, available());
            streamBuffer.position(streamBuffer.position() + skipped);
            return skipped;
        }

        @Override
        public int available() {
            return streamBuffer.remaining();
        }

        @Override
        public void mark(int readlimit) {
            // ByteBuffer.reset() throws InvalidMarkException if no mark was set.
            streamBuffer.mark();
        }

        @Override
        public void reset() {
            streamBuffer.reset();
        }
    }
}
