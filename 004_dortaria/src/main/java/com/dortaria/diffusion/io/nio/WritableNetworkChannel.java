package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Port abstraction supporting channel based network communication.
 *
 *
 */
public interface WritableNetworkChannel extends NonBlockingWritableNetworkChannel {

    /**
     * Attempt write.
     *
     * @param buffer to write
     * @param byteBufferPool to return consumed buffer to
     * @param writeResultExecutor to execute complete notifications on (should it be used)
     * @param writeResult for callback on completion or failure - invoked with write executor
     */
    @MultiplexerOnly
    void nonBlockingWrite(
        ByteBuffer buffer,
        DirectByteBufferPool byteBufferPool,
        Executor writeResultExecutor,
        WriteResult writeResult);

    /**
     * Get a buffer for writing.
     *
     * @param byteBufferPool to allocate from
     * @param sizeRequired to size the buffer at least
     * @return buffer ready for write
     */
    @MultiplexerOnly
    ByteBuffer bufferForWriting(DirectByteBufferPool byteBufferPool, int sizeRequired);

    /**
     * Obtain security indicator.
     *
     * @return {@code true} if connection is encrypted.
     */
    boolean isSecure();

    /**
     * Close channel.
     */
    void close();

    /**
     * Interface for receiving write notifications.
     */
    @MultiplexerOnly
    interface WriteResult {

        /**
         * Complete callback.
         *
         * @param bytesWritten to channel
         */
        void onComplete(int bytesWritten);

        /**
         * Failure callback.
         *
         * @param ex is reason
         */
        void onError(IOException ex);

    }

}
