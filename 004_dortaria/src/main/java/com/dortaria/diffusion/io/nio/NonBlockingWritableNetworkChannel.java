package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * A network channel that can be written to without blocking the writer.
 */
public interface NonBlockingWritableNetworkChannel {

    /**
     * Write the buffer, flushing what the socket does not take at once when the
     * channel is next ready for writing.
     *
     * @return completes with the number of flushes performed when all is written
     */
    @MultiplexerOnly
    CompletableFuture<Integer> nonBlockingWrite(
        ByteBuffer buffer,
        ByteBufferPool bufferPool,
        MultiplexerExecutor multiplexerExecutor);

    /**
     * Write what the socket takes at once, keeping the rest for a later flush.
     *
     * @return true if the whole buffer was written
     */
    @MultiplexerOnly
    boolean nonBlockingWriteImmediate(ByteBuffer buffer, ByteBufferPool bufferPool) throws IOException;

    /**
     * Flush the data left by an earlier write when the channel is ready for
     * writing.
     */
    CompletableFuture<Integer> flushWhenWriteReady(MultiplexerExecutor multiplexerExecutor);

    /**
     * Flush the data left by an earlier write, without blocking.
     *
     * @return true if nothing remains to be flushed
     */
    @MultiplexerOnly
    boolean nonBlockingFlush(ByteBufferPool bufferPool) throws IOException;

    /**
     * Close the outbound side once the pending data is flushed.
     */
    @MultiplexerOnly
    CompletableFuture<Integer> nonBlockingCloseOutbound(
        ByteBufferPool bufferPool,
        MultiplexerExecutor multiplexerExecutor);

    /**
     * @return a buffer from the pool, suitable for writing to this channel
     */
    @MultiplexerOnly
    ByteBuffer bufferForWriting(ByteBufferPool bufferPool, int minimumCapacity);

    /**
     * @return true if the channel is encrypted
     */
    boolean isSecure();

    /**
     * Close the channel.
     */
    void close();
}
