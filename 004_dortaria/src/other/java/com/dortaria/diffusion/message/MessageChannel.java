package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * All methods called from the multiplexer thread ONLY unless otherwise
 * documented.
 */
public interface MessageChannel {

    /**
     * @return true if the underlying channel is a secure socket (SSL, TLS etc)
     */
    boolean isSecure();

    /**
     * @return true if the LOCAL side of the channel is open.
     */
    @MultiplexerOnly
    boolean isOpen();

    /**
     * Decide whether the channel can accept a close-on-write channel.
     *
     * @param closeOnWrite canonical check for a close-on-write channel
     *
     * @return true if closeOnWrite is open or half-closed for reading.
     */
    @MultiplexerOnly
    boolean canTolerateEOF(WritableNetworkChannel closeOnWrite);

    /**
     * Attempt to write bytes directly to the underlying socket, bypassing any
     * encryption or other encoding.
     *
     * @param buf the data to send
     * @param bufferPool pool to use if buffering is necessary
     * @param inboundExecutor containing multiplexer associated with this
     * channel
     */
    @MultiplexerOnly
    void writeBytes(ByteBuffer buf, DirectByteBufferPool bufferPool, Executor inboundExecutor);

    /**
     * Send some messages to the underlying socket
     *
     * @param messageFeeder
     *            to take messages from the queue
     * @param sendTimeoutMillis
     *            if zero there is no timeout. Aborts the blocking process
     *            completely.
     * @param inboundExecutor
     *            the MessageChannel will construct and notify this. NOT the
     *            InboundDispatchFactory!
     * @param bufferPool
     *            get directly on-heap or off-heap buffers to use as the write
     *            buffer.
     */
    @MultiplexerOnly
    void sendMessages(MessageChannelFeeder messageFeeder, long sendTimeoutMillis, Executor inboundExecutor,
        DirectByteBufferPool bufferPool);

    /**
     * Close the connection.
     *
     * @param reason
     * @param cause
     *            for reporting, may be <code>null</code>
     */
    void close(MessageChannelClosedReason reason, Throwable cause);

    /**
     * @param listener
     *            all methods must be called on an inbound (socket reading)
     *            thread.
     */
    void setListener(MessageChannelListener listener);

    /**
     * Remove listener to avoid unrecognised reference chains whilst
     * the listener is unregistered but sends may still be pending.
     */
    void removeListener();

    /**
     * @return <code>true</code> if the {@link MessageChannel} is ready to send
     *  at this point.
     */
    @MultiplexerOnly
    boolean isReadyToSend();
}
