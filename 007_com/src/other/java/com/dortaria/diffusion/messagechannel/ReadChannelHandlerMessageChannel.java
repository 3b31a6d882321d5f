/*
 * Adapts a NetworkChannel to the send machinery of MessageChannelImpl while also serving as the
 * ReadChannelHandler for the channel's inbound side. After each buffer is written, the channel
 * returns to ready-to-send. An inbound close is queued on the multiplexer and ends by reporting a
 * lost connection. Read errors close the channel at once, with a reason chosen by the exception
 * type.
 */
package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Base implementation of a {@link com.dortaria.diffusion.message.MessageChannel} which uses the
 * {@link ReadChannelHandler} interface for inbound messages.
 *
 */
public abstract class ReadChannelHandlerMessageChannel extends MessageChannelImpl implements ReadChannelHandler {

    private static final Logger LOG = I18nLogger.getLogger(ReadChannelHandlerMessageChannel.class);
    private final NetworkChannel channel;

    /**
     * Constructor.
     *
     * @param channel           the underlying channel
     * @param connectionInfo    the connection information
     * @param outputBufferSize  the output buffer size
     * @param multiplexerClient the multiplexer client
     * @param listener          {@link MessageChannelListener} for
     *                          {@link com.dortaria.diffusion.message.MessageChannel} events
     */
    protected ReadChannelHandlerMessageChannel(
        NetworkChannel channel,
        ConnectionInfo connectionInfo,
        int outputBufferSize,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {
        super(connectionInfo, outputBufferSize, multiplexerClient, listener);
        this.channel = channel;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // The listener is read on each call, so after close the key comes from the replacement
        // listener that removeListener installs.
        return getListener().inboundThreadAffinityKey();
    }

    @Override
    @InboundThreadOnly
    public final void handleEOF() {
        // Nothing to do here; closing is handled elsewhere
    }

    @Override
    protected final void writeBufferComplete() {
        // This only moves BUSY to READY_TO_SEND, so if the channel closed during the write, the
        // compare-and-set fails and the state stays CLOSED.
        setReadyToSend();
    }

    @Override
    public final void closeTask() {
        // onCloseCompleted runs only after the inbound close finishes. If onCloseOutbound stored a
        // notifier first, that notifier's reason and cause are reported instead of
        // CONNECTION_LOST.
        closeInbound(channel, () -> onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
    }

    @Override
    public final void closeTaskOnError(final IOException cause) {
        // An oversized inbound message gets its own reason. Because setClosed succeeds only once,
        // a second error after closing is ignored.
        if (cause instanceof MaxMessageSizeException) {
            close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
        } else {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }
    }

    @Override
    public final boolean isConnectionHandler() {
        return false;
    }

    protected final void logReceived(MessageChannelListener listener, int messageCount, int billedMessages,
                                     int bytesInRead, ByteBuffer readBuffer) {
        // Statistics go to the listener passed in, not necessarily the stored one.
        listener.updateInboundStatistics(messageCount, billedMessages, bytesInRead);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{} processed {} messages in {} bytes from {}",
                this, messageCount, bytesInRead, readBuffer);
        }
    }

}
