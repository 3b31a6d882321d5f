package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Generic part of a ConnectionHandler. Specific implementations must implement
 * at least {@link ReadChannelHandler#readable(com.dortaria.diffusion.io.nio.ReadControlReceiver)} and
 * validate the connection. They might also need to give a specialisation of
 * {@link Connection} that is set up to handle the connection. The
 * specialisation should override {@link ReadChannelHandler#sendTask()}.
 *
 */
@Immutable
public abstract class AbstractConnectionHandler implements ReadChannelHandler, ErrorListenerSupport {

    private static final Logger LOG =
        I18nLogger.getLogger(AbstractConnectionHandler.class);

    private final Connector connector;
    private final NetworkChannel channel;
    /**
     * The default is a no-op so closeTaskOnError works before any listener is set. It is volatile
     * so a listener set on one thread is seen by the thread handling errors.
     */
    private volatile Consumer<Throwable> errorAction = t -> {/* nothing */};

    /**
     * Creates a ConnectionHandler for the given socket.
     *
     * @param connector the connector over which the connection was established
     * @param channel the socket
     */
    protected AbstractConnectionHandler(Connector connector, NetworkChannel channel) {
        this.channel = channel;
        this.connector = connector;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // Keyed on the socket channel, so all inbound work for this connection shares one affinity
        // key.
        return channel.getSocketChannel();
    }

    @Override
    public final void closeTask() {
        channel.close();
    }

    @Override
    public void onError(Consumer<Throwable> action) {
        errorAction = action;
        // A listener registered after the channel has closed is notified at once with a
        // ClosedChannelException, so the closure is not missed.
        if (!channel.isOpen()) {
            action.accept(new ClosedChannelException());
        }
    }

    @Override
    public final void closeTaskOnError(IOException cause) {
        // The listener is notified before logging and closing, and whether or not the error is
        // logged.
        errorAction.accept(cause);
        final var remoteAddress = channel.getRemoteAddress();

        // A timeout is logged at info with the connector's configured timeout. An acceptable close
        // cause is logged at debug without a stack trace. Anything else is logged at warn with the
        // cause.
        if (shouldLogError(cause, remoteAddress)) {
            final var localAddress = channel.getLocalAddress();

            if (cause instanceof InterruptedByTimeoutException) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "IO_CONNECTION_TIMED_OUT",
                        remoteAddress,
                        localAddress,
                        connector,
                        connector.getConfig().getConnectionTimeout());
                }
            }
            else {
                // Log without emitting a stack trace for an acceptable one
                final var acceptableClose = Exceptions.acceptableCloseDescription(cause);
                if (acceptableClose != null) {
                    LOG.debug(
                        "Connection from {} to {} (connector '{}'): {} {}",
                        remoteAddress,
                        localAddress,
                        connector,
                        MessageChannelClosedReason.CONNECTION_LOST,
                        acceptableClose);
                }
                else {
                    LOG.warn(
                        "IO_CONNECTION_EXCEPTION",
                        remoteAddress,
                        localAddress,
                        connector,
                        MessageChannelClosedReason.CONNECTION_LOST,
                        cause);
                }
            }
        }
        // The channel is closed whatever the logging outcome.
        closeTask();
    }

    /**
     * Called if an I/O error occurred on the channel.
     * @param cause The I/O error that occurred on the channel.
     * @param remoteAddress The remote address that the channel was talking to when the
     *          error occurred.
     * @return {@code true} if we have determined that this error is
     *          something we want to log, {@code false} otherwise.
     */
    protected boolean shouldLogError(IOException cause, InetSocketAddress remoteAddress) {
        // Logging is suppressed for addresses the connector ignores. The remote address must not
        // be null here.
        return !connector.ignoresErrorsFrom(remoteAddress.getAddress());
    }

    /**
     * @return the connector over which the connection was established.
     */
    public final Connector getConnector() {
        return connector;
    }

    /**
     * There is nothing else to do here.
     */
    @Override
    public void handleEOF() {
        // nothing to do
    }

    /**
     * Satisfies {@link ConnectionHandler}.
     *
     * @return true
     */
    @Override
    public boolean isConnectionHandler() {
        return true;
    }

    /**
     * Handle the case where we cannot identify the connection request.
     *
     * @param buffer buffer containing samples of the received bytes
     * @return {@link ReadControlSource.READ_CONTROL#close()} - to go
     * head and close the connection.
     */
    protected final ReadControlSource.ReadControl unrecognised(ByteBuffer buffer) {
        final var remoteAddress = channel.getRemoteAddress().getAddress();
        if (!connector.ignoresErrorsFrom(remoteAddress) && LOG.isWarnEnabled()) {
            // Only the first 20 bytes from index 0 up to the limit are logged, as hex at two
            // characters per byte. A 5-byte buffer, for example, gives 10 characters. The buffer's
            // position is not used.
            final var n = Math.min(20, buffer.limit());
            final var sb = new StringBuilder(n * 2);
            StringUtils.appendHex(sb, buffer, 0, n);
            LOG.warn("COMMS_UNIDENTIFIED_CONNECTION_REQUEST", connector, sb.toString(), remoteAddress);
        }
        // The connection is closed whether or not the warning was logged.
        return ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
    }

}
