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
 * A base message channel implementation that is also a
 * {@code ReadChannelHandler}.
 *
 */
public abstract class ReadChannelHandlerMessageChannel extends MessageChannelImpl
        implements ReadChannelHandler {

    private static final Logger LOG = I18nLogger.getLogger(ReadChannelHandlerMessageChannel.class);

    /** The network channel */
    private final NetworkChannel channel;

    /**
     * @param channel The network channel.
     * @param connectionInfo The connection details.
     * @param outputBufferSize The maximum outputBuffer size that should
     * be flushed to the network.
     * @param multiplexerClient The multiplexer client.
     * @param listener The channel listener.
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
        // Follows the current listener, which after closure is the null listener.
        return getListener().inboundThreadAffinityKey();
    }

    @Override
    @InboundThreadOnly
    public final void handleEOF() {
        // No action required
    }

    @Override
    protected final void writeBufferComplete() {
        // A no-op once the channel is closed, because setReadyToSend only moves from BUSY.
        setReadyToSend();
    }

    @Override
    public final void closeTask() {
        // After the inbound side closes, completion reports CONNECTION_LOST unless onCloseOutbound
        // has already recorded a reason.
        closeInbound(channel, () ->onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
    }

    @Override
    public final void closeTaskOnError(IOException cause) {
        // An oversized message gets its own close reason. Every other read failure is a
        // READ_ERROR.
        if (cause instanceof MaxMessageSizeException) {
            close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
        }
        else {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }
    }

    @Override
    public final boolean isConnectionHandler() {
        return false;
    }

    /**
     * Update the listener's inbound statistics and log the messages received.
     *
     *
     * @param listener The listener.
     * @param messageCount The number of messages received.
     * @param billedMessageCount The number of messages to bill.
     * @param bytesReceived The number of bytes received.
     * @param buffer The buffer that was processed.
     */
    protected final void logReceived(
            MessageChannelListener listener,
            int messageCount,
            int billedMessageCount,
            int bytesReceived,
            ByteBuffer buffer) {
        // Statistics are updated on every call, while the details are logged only at trace level.
        listener.updateInboundStatistics(
                messageCount,
                billedMessageCount,
                bytesReceived);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{} processed {} messages in {} bytes from {}",
                    this, messageCount, bytesReceived, buffer);
        }
    }
}
