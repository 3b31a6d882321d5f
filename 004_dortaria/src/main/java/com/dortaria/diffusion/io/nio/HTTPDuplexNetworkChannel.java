/*
 * Adapts another channel to HTTP chunked transfer encoding: reads pull raw chunked bytes from the
 * delegate into a fixed 32 KiB staging buffer, and ChunkParser decodes them into the caller's
 * buffer. Writes, blocking or not, copy the payload into a delegate-supplied buffer framed as one
 * chunk and pass it to the delegate. Close, flush and status calls go straight to the delegate.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.http.ChunkParser;
import com.dortaria.diffusion.io.http.ChunkUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link NetworkChannel} wrapper that uses the HTTP chunked transfer format.
 *
 * <p>
 * On the read path, the chunked stream read from the delegate channel is decoded back into its content.
 *
 * <p>
 * On the write path, everything written to it is formatted as a chunk before being written to the delegate channel.
 */
public final class HTTPDuplexNetworkChannel extends NetworkChannel {

    private final NetworkChannel delegate;
    private final ChunkParser chunkParser = new ChunkParser();
    /**
     * True when the next read must first fetch bytes from the delegate; false only while
     * constructor-supplied initial data is still unparsed.
     */
    private volatile boolean readRequired;
    /**
     * Staging buffer for undecoded chunked bytes, kept in read mode between calls.
     */
    private final ByteBuffer chunkedBuffer = ByteBuffer.allocate(1024 * 32);

    public HTTPDuplexNetworkChannel(NetworkChannel delegateChannel) {
        this(delegateChannel, true);
    }

    public HTTPDuplexNetworkChannel(NetworkChannel delegate, ByteBuffer initialData) {
        // Non-empty initial data skips the first delegate read; put then flip leave it readable
        // from position 0.
        this(delegate, !initialData.hasRemaining());
        chunkedBuffer.put(initialData);
        chunkedBuffer.flip();
    }

    private HTTPDuplexNetworkChannel(NetworkChannel delegate, boolean readRequired) {
        super(delegate);
        this.delegate = delegate;
        this.readRequired = readRequired;
    }

    @Override
    public int read(ByteBuffer destBuffer) throws IOException {
        if(readRequired) {
            int result = delegate.read(chunkedBuffer);
            // On zero bytes or end of stream the staged bytes are marked consumed and the
            // delegate's result, such as -1, is returned instead of parsing.
            if(result < 1) {
                chunkedBuffer.position(chunkedBuffer.limit());
                destBuffer.flip();
                return result;
            }
        }
        // Reset before parsing, so initial data skips exactly one delegate read.
        readRequired = true;
        // Lets the parser fill the destination up to its capacity from its current position; the
        // flip below exposes the decoded bytes.
        destBuffer.limit(destBuffer.capacity());
        int result = chunkParser.parse(chunkedBuffer, destBuffer);
            destBuffer.flip();
        return result;
    }

    @Override
    public synchronized int write(ByteBuffer buffer) throws IOException {
        return delegate.write(formatChunk(buffer));
    }

    @Override
    protected boolean nonBlockingWriteBuffer(ByteBuffer buffer, DirectByteBufferPool directPool) throws IOException {
        return delegate.nonBlockingWriteBuffer(formatChunk(buffer), directPool);
    }

    @Override
    public ByteBuffer bufferForWriting(DirectByteBufferPool directPool, int minimumCapacity) {
        // Callers fill a plain heap buffer of exactly the requested size; only formatChunk takes a
        // delegate buffer, for the framed copy.
        return ByteBuffer.allocate(minimumCapacity);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    protected boolean nonBlockingFlush(DirectByteBufferPool directPool) throws IOException {
        return delegate.nonBlockingFlush(directPool);
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public boolean isSecure() {
        return delegate.isSecure();
    }

    @Override
    public void setFileServingMode(long timeout) {
        delegate.setFileServingMode(timeout);
    }

    /**
     * The output is 20 bytes larger than the payload (100 bytes need at least 120) and is flipped
     * so the delegate writes from its start.
     */
    private ByteBuffer formatChunk(ByteBuffer input) {
        // Extra room for the chunk header and trailer
        ByteBuffer output = delegate.bufferForWriting(directBufferPool(), input.remaining() + 20);
        ChunkUtils.writeChunk(output, input);
        output.flip();
        return output;
    }
}
