package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel wrapping another communication channel, reading messages from its
 * input stream and writing them to its output stream.
 * Single-threaded. Must only be used by the multiplexer thread.
 *
 */
public interface MessageChannel {

    /**
     * @return true if inbound and outbound data is encrypted.
     */
    boolean isSecure();

    /**
     * Send messages from the given queue.
     * Note: this is only called some non-deterministic time after the listener
     * is called to say the channel is ready to send.
     *
     * @param state the multiplexer state
     * @param queue the queue
     * @param now the current time
     * @param mx the multiplexer executor
     */
    @MultiplexerOnly
    void sendMessages(MultiplexerState state, MessageChannelFeeder queue, long now, MultiplexerExecutor mx);

    /**
     * Close the channel.
     *
     * @param reason the reason
     * @param throwable possible exception
     */
    void close(MessageChannelClosedReason reason, Throwable throwable);

    @MultiplexerOnly
    void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Carries no thread annotation, but the interface-level rule still confines use to the
     * multiplexer thread.
     */
    void onCloseCompleted(MessageChannelClosedReason reason);

    /**
     * Request that the channel be closed from the local end.
     */
    void requestLocalClose();

    /**
     * Close the outbound part of the channel
     */
    @MultiplexerOnly
    void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor mx, ByteBufferPool pool);

    /**
     * Set the listener
     *
     * @param messageChannelListener the listener
     */
    void setListener(MessageChannelListener messageChannelListener);

    /**
     * Remove the listener.
     */
    void removeListener();

    /**
     * Called when the final message is added to the queue, to indicate that
     * the channel can be set to the ready to send state rather than busy. The
     * flush operation may be asynchronous so we should only request another
     * flush when needed.
     */
    void setReadyToSend();

    /**
     * Invoked to simply put the channel in a busy state so that we can enqueue
     * messages (possibly waiting for an authentication handshake to complete).
     */
    void setBusy();

    /**
     * Prepares the channel to send messages. If this returns true then we can call
     * isOutputOpen() to determine whether or not we can write. If this returns
     * false then the message channel is updated so as to call
     * {@code messageSendComplete} again.
     */
    @MultiplexerOnly
    boolean prepareToSend();

    /**
     * Only meaningful after prepareToSend has returned true. After a false, the channel arranges
     * for messageSendComplete to be called again instead.
     */
    @MultiplexerOnly
    boolean isOutputOpen();

    /**
     * Multiplexer thread only. The pool and executor come from the caller, as they do for
     * closeOutbound.
     */
    @MultiplexerOnly
    void writeResponse(ByteBuffer byteBuffer, ByteBufferPool pool, MultiplexerExecutor mx);

    @MultiplexerOnly
    ConnectionInfo getConnectionInfo();

    boolean nonBlockingFlush(ByteBufferPool writePool) throws IOException;

    int getOutputBufferSize();

}
