package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.nio.ByteBuffer;

/**
 * API for readable NetworkChannels.
 *
 */
public interface ReadableNetworkChannel extends ByteSource {

    /**
     * Tells the channel to register its interest in reads.
     */
    void registerForRead();

    /**
     * Specify a size for the {@link ByteBuffer} used for the next read cycle.
     *
     * @param maxReadLengthHint specify a maximum length operation that can be
     * satisfied as part of an immediate read cycle.  If this length is
     * exceeded a new read cycle may not immediately be initiated.
     * @return a buffer for reading input from client.  The reading
     * process will expect to manipulate the position and state within the
     * buffer, and not change the limit.
     */
    ByteBuffer bufferForReading(final int maxReadLengthHint);

    /**
     * @return the length of ByteBuffer required for the channel to attempt
     * a read.  If the read buffer's {@link ByteBuffer#remaining()} is smaller than
     * this value the channel task may compact or allocate a new buffer so
     * that there is sufficient buffer space for a socket read to write
     * into.  In the abstract representation realised by {@link ByteSource},
     * the minimum read side reservation needed by the implementation.
     */
    int minimumReadBufferSize();

    /**
     * Close the inbound side at once, then the outbound side once its pending
     * data is flushed.
     *
     * @param multiplexerExecutor to run the outbound close in
     * @param onComplete run when the channel is closed
     */
    @MultiplexerOnly
    void nonBlockingCloseInbound(MultiplexerExecutor multiplexerExecutor, Runnable onComplete);
}
