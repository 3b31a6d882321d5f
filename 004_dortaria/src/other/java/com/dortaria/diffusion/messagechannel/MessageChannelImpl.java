/*
 * Holds the state and write handling shared by message channels, leaving subclasses to supply the
 * network channel, the sending in doSendMessages and the bookkeeping after each write. The channel
 * moves between READY_TO_SEND and BUSY by compare-and-set on a volatile int, and CLOSED is final
 * because neither transition starts from it. sendMessages and writeBytes mark the channel busy and
 * then hand buffers to a non-blocking write, whose callbacks report to the subclass and listener
 * or close the channel on error. Closing runs its steps once, then swaps in a no-op listener.
 */
package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.slf4j.Logger;

/**
 * This class implements the parts that are common to all message channels.
 * 
 * 
 */
public abstract class MessageChannelImpl implements MessageChannel {
    private static final Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);
    /**
     * Threshold in milliseconds above which a retried write is logged as a warning instead of at
     * trace level; it is read once from a system property and defaults to 2000.
     */
    private static final long MESSAGE_SEND_DELAY_WARN = Long.getLong("diffusion.message.send_delay_warning_ms", 2000L);

    /**
     * State constants
     */
    private static final int READY_TO_SEND = 0;
    private static final int BUSY = 1;
    private static final int CLOSED = 2;

    /**
     * A field updater for the {@link #state} volatile, shared by all message channels.
     */
    private static final AtomicIntegerFieldUpdater<MessageChannelImpl> STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(MessageChannelImpl.class, "state");

    /**
     * A no-op listener used before setListener is called and after close or removeListener.
     */
    private static final MessageChannelListener NULL_LISTENER = new MessageChannelListener.NullMessageChannelListener();

    private final ConnectionInfo connectionInfo;
    private final int outputBufferSize;

    /**
     * State of channel; {@link #READY_TO_SEND}, {@link #BUSY} or {@link #CLOSED}.
     */
    private volatile int state = READY_TO_SEND;

    private volatile MessageChannelListener listener = NULL_LISTENER;

    /**
     * @param connectionInfo
     * @param outputBufferSize
     */
    public MessageChannelImpl(ConnectionInfo connectionInfo, int outputBufferSize) {
        this.connectionInfo = connectionInfo;
        this.outputBufferSize = outputBufferSize;
    }

    @MultiplexerOnly
    protected final void setReadyToSend() {
        // Only a BUSY channel becomes ready; on a CLOSED channel the swap fails and the state
        // stays CLOSED, with the outcome only traced.
        boolean result = STATE_UPDATER.compareAndSet(this, BUSY, READY_TO_SEND);
        LOG.trace("{}: setReadyToSend -> {}", this, result);
    }

    @MultiplexerOnly
    protected final void setBusy() {
        // Only a READY_TO_SEND channel becomes busy; a channel that is already BUSY or CLOSED is
        // left unchanged.
        boolean result = STATE_UPDATER.compareAndSet(this, READY_TO_SEND, BUSY);
        LOG.trace("{}: setBusy -> {}", this, result);
    }

    @Override
    @MultiplexerOnly
    public final boolean isReadyToSend() {
        // Volatile read
        return state == READY_TO_SEND;
    }

    @Override
    @MultiplexerOnly
    public final boolean isOpen() {
        // Volatile read
        return state != CLOSED;
    }

    @Override
    public void setListener(MessageChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void removeListener() {
        listener = NULL_LISTENER;
    }

    @MultiplexerOnly
    protected final int getOutputBufferSize() {
        return outputBufferSize;
    }

    protected final ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public void close(final MessageChannelClosedReason reason, final Throwable cause) {
        // getAndSet lets exactly one caller, from any thread, run the close steps; every later
        // call sees CLOSED and does nothing.
        if (STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED) {
            closeNetworkChannel();
            // The listener is told after the network channel is closed and is then replaced by the
            // no-op listener, so it hears of the close once.
            listener.messageChannelClosed(reason, cause);
            removeListener();
        }
    }

    /**
     * Override if the network channel should be kept open
     * 
     * Can be called from any thread
     */
    protected void closeNetworkChannel() {
        // This is called from close before the listener is notified, so an override that keeps the
        // network channel open still gets the close notification.
        getChannel().close();
    }

    @MultiplexerOnly
    protected final void writeBuffer(
        final ByteBuffer outputBuffer,
        final MessageChannelFeeder feeder,
        final MessageChannelListener.SendResult resultType,
        final int numberOfMessages,
        final long startTime,
        final Executor partialWriteExecutor,
        final DirectByteBufferPool directBufferPool) {

        // Captured before the write, so the callback does not read the buffer.
        final int bytesToWrite = outputBuffer.remaining();

        getChannel().nonBlockingWrite(outputBuffer, directBufferPool, partialWriteExecutor, new WritableNetworkChannel.WriteResult() {
            @Override
            public void onComplete(final int retries) {
                // The subclass records the written bytes before the listener is told; an ABORT
                // result then closes the channel inside notifySendComplete.
                writeBufferComplete(bytesToWrite);
                notifySendComplete(resultType, numberOfMessages, bytesToWrite, startTime);
                // Only writes that needed retries are timed. For example, with startTime 1000 and
                // completion at 3500, took is 2500, which is above the 2000 default, so a warning
                // is logged.
                if (retries > 0) {
                    long took = SystemTime.currentTimeMillis() - startTime;
                    if (took > MESSAGE_SEND_DELAY_WARN) {
                        LOG.warn("MESSAGE_CHANNEL_SEND_DELAY", numberOfMessages, bytesToWrite, feeder, took);
                    } else {
                        LOG.trace("MESSAGE_CHANNEL_SEND_DELAY", numberOfMessages, bytesToWrite, feeder, took);
                    }
                }
            }

            @Override
            public void onError(final IOException e) {
                // Write errors go through the private close, which maps an IOException to
                // WRITE_ERROR.
                MessageChannelImpl.this.close(e);
            }
        });
    }

    @MultiplexerOnly
    protected abstract void writeBufferComplete(int bytesWritten);

    private void close(final Throwable t) {
        final MessageChannelClosedReason reason;
        if (Exceptions.containsInstanceOf(t, IOException.class)) {
            reason = MessageChannelClosedReason.WRITE_ERROR;
        } else {
            reason = MessageChannelClosedReason.UNEXPECTED_ERROR;
        }
        MessageChannelImpl.this.close(reason, t);
    }

    protected abstract WritableNetworkChannel getChannel();

    /**
     * This defaults to getChannel. writeBytes writes through this channel, so overriding it
     * changes where those raw bytes go.
     */
    protected WritableNetworkChannel getRawChannel() {
        return getChannel();
    }

    @Override
    @MultiplexerOnly
    public boolean canTolerateEOF(WritableNetworkChannel channel) {
        // In general channels don't tolerate EOF, override as necessary.
        assert channel.equals(getChannel()) : "Expects to be passed network channels related to it. Expected " + getChannel() + " but was " + channel;
        // The assertion only checks, when assertions are enabled, that the caller passed this
        // channel's own network channel.
        return false;
    }

    @Override
    public final boolean isSecure() {
        return getChannel().isSecure();
    }

    @Override
    @MultiplexerOnly
    public final void sendMessages(final MessageChannelFeeder feeder, final long now, final Executor partialWriteExecutor, final DirectByteBufferPool directBufferPool) {
        // The channel is marked busy before sending; returning it to READY_TO_SEND is left to the
        // subclass through setReadyToSend, and an IOException from sending closes it.
        setBusy();
        try {
            doSendMessages(feeder, now, partialWriteExecutor, directBufferPool);
        } catch (IOException e) {
            close(e);
        }
    }

    @MultiplexerOnly
    private void notifySendComplete(MessageChannelListener.SendResult result, int messagesSent, int bytesSent, long sendStartTime) {
        listener.messageSendComplete(result, messagesSent, bytesSent, sendStartTime);
        // An ABORT result closes the channel as a local request, after the listener has seen the
        // send result.
        if (result == MessageChannelListener.SendResult.ABORT) {
            close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
        }
    }

    protected final MessageChannelListener getListener() {
        return listener;
    }


    /**
     * Send messages queued for transmission to the network.
     * 
     * @param feeder
     * @param sentTime
     * @param partialWriteExecutor
     * @param directBufferPool
     * 
     * @throws IOException
     */
    @MultiplexerOnly
    protected abstract void doSendMessages(MessageChannelFeeder feeder, long sentTime, Executor partialWriteExecutor, DirectByteBufferPool directBufferPool) throws IOException;

    @Override
    @MultiplexerOnly
    public void writeBytes(ByteBuffer buffer, DirectByteBufferPool directBufferPool, final Executor partialWriteExecutor) {
        // Raw bytes bypass doSendMessages and writeBufferComplete. The channel stays busy until
        // this write completes and is then ready again, while a failure closes it with
        // WRITE_ERROR.
        setBusy();
        getRawChannel().nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor, new WritableNetworkChannel.WriteResult() {
            @Override
            public void onComplete(final int retries) {
                setReadyToSend();
            }

            @Override
            public void onError(final IOException e) {
                MessageChannelImpl.this.close(MessageChannelClosedReason.WRITE_ERROR, e);
            }
        });
    }

    @Override
    public String toString() {
        // Names the concrete subclass and its network channel; this is the text the trace logs in
        // setBusy and setReadyToSend print.
        return getClass().getSimpleName() + ':' + getChannel();
    }
}
