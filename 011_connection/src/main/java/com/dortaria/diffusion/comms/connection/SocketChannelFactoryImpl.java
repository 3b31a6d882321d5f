/*
 * Opens client TCP connections to a server, either by handing the request to the server's proxy
 * connector or by opening a SocketChannel directly. The direct path sets up the socket in blocking
 * mode: it turns off send delay, applies the buffer sizes and binds to an optional local address.
 * It then switches to non-blocking mode and waits on a selector until the connect completes or the
 * timeout runs out. On success the channel is returned in blocking mode; on I/O or runtime failure
 * the channel is closed before the exception is rethrown.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.datatypes.ConfigurationUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Factory class to create connections to servers.
 * 
 */
@Immutable
final class SocketChannelFactoryImpl implements SocketChannelFactory {
    private static final Logger LOG = I18nLogger.getLogger(SocketChannelFactoryImpl.class);

    // Warn only once per factory when a requested socket buffer size
    // could not be allocated.
    private final AtomicBoolean inputBufferOversizedWarned = new AtomicBoolean();
    /**
     * Kept separate from the input flag so that send and receive shortfalls are each reported
     * once, independently.
     */
    private final AtomicBoolean outputBufferOversizedWarned = new AtomicBoolean();

    @Override
    public SocketChannel connect(ServerDetails serverDetails) throws ConnectionException {
        final ProxyConnector proxyConnector = serverDetails.getProxyConnector();
        if (proxyConnector != null) {
            return proxyConnector.sendConnectRequest(serverDetails.getHost(), serverDetails.getPort());
        } else {
            try {
                return connectDirectly(serverDetails);
            } catch (IOException | UnresolvedAddressException e) {
                throw new ConnectionException(
                    String.format("Failed to connect to %s: %s", serverDetails, e.getLocalizedMessage()), e);
            }
        }
    }

    private SocketChannel connectDirectly(ServerDetails socketDetails) throws IOException, ConnectionException {
        final SocketChannel channel = SocketChannel.open();

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}.connectDirectly(), opened: {} {}", getClass().getSimpleName(), channel.hashCode(), channel);
        }

        try {
            channel.configureBlocking(true);

            final Socket socket = channel.socket();
            socket.setTcpNoDelay(true);

            // Buffer sizes are set before connecting, because the socket's receive buffer size can
            // shape the TCP window agreed at connect time.
            setSendBufferSize(socket, socketDetails.getOutputBufferSize());
            setReceiveBufferSize(socket, socketDetails.getInputBufferSize());

            final SocketAddress localSocketAddress = socketDetails.getLocalSocketAddress();
            if (localSocketAddress != null) {
                try {
                    channel.bind(localSocketAddress);
                } catch (NoSuchMethodError e) {
                    LOG.info("COMMS_LOCAL_BIND_FAILED", localSocketAddress);
                } catch (BindException e) {
                    throw new ConnectionException(
                        String.format("Cannot bind socket to local address \"%s\": %s",
                            localSocketAddress,
                            e.getLocalizedMessage()),
                            e);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Closes the half-configured channel so it is not leaked, then rethrows the original
            // exception unchanged.
            IOUtils.closeQuietly(channel);
            throw e;
        }

        connectSocket(
            channel,
            new InetSocketAddress(socketDetails.getHost(), socketDetails.getPort()),
            socketDetails.getConnectionTimeout());

        return channel;
    }

    private void setSendBufferSize(Socket socket, int sendBufferSize) throws SocketException {
        socket.setSendBufferSize(sendBufferSize);

        // The system may grant a size other than the one asked for. For example, asking for
        // 1048576 and getting 212992 logs an info warning. Once the flag is set, later mismatches
        // fall through to the trace branch.
        int actualSendBufferSize = socket.getSendBufferSize();
        if (actualSendBufferSize != sendBufferSize && outputBufferOversizedWarned.compareAndSet(false, true)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                    "Outbound Connection",
                    ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
                    ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Outbound Connection: socket send buffer requested was allocated: {}",
                ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
        }
    }

    private void setReceiveBufferSize(Socket socket, int receiveBufferSize) throws SocketException {
        socket.setReceiveBufferSize(receiveBufferSize);

        int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize != receiveBufferSize && inputBufferOversizedWarned.compareAndSet(false, true)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                    "Outbound Connection",
                    ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
                    ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Outbound Connection: socket receive buffer requested was allocated: {}",
                ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
        }
    }

    /**
     * Expects a freshly opened, unconnected channel. A timeout of zero or less waits with no
     * limit.
     */
    private static void connectSocket(SocketChannel channel, SocketAddress endpoint, long timeout) throws IOException {
        Selector selector;
        try {
            selector = Selector.open();
        } catch (IOException e) {
            // The channel is still unconnected here, so it is closed to avoid a leak.
            IOUtils.closeQuietly(channel);
            throw e;
        }

        // Non-blocking mode lets connect return at once, so the wait can be bounded by the
        // selector.
        channel.configureBlocking(false);

        try {
            // connect returns true only when the connection completes immediately; otherwise
            // completion is signalled through OP_CONNECT.
            if (!channel.connect(endpoint)) {
                long timeoutLeft = timeout;
                long endTime = SystemTime.currentTimeMillis() + timeout;

                channel.register(selector, SelectionKey.OP_CONNECT);
                do {
                    // select(0) blocks until ready, so the guarded argument gives an unbounded
                    // wait only when no timeout is set.
                    int ret = selector.select(timeout <= 0 ? 0 : timeoutLeft);
                    // finishConnect throws if the connection was refused, which takes the catch
                    // path and closes the channel.
                    if (ret > 0 && channel.finishConnect()) {
                        selector.close();
                        channel.configureBlocking(true);
                        return;
                    }

                    // For example, a timeout of 5000 with a wakeup after 1200 ms leaves 3800 for
                    // the next select.
                    timeoutLeft = endTime - SystemTime.currentTimeMillis();
                } while (timeout <= 0 || timeoutLeft > 0);

                selector.close();
                channel.configureBlocking(true);

                // The timeout exception is caught below, so the channel is closed before it
                // reaches the caller.
                throw new SocketTimeoutException("SocketChannel.connect() timed out after " + timeout + "ms");
            } else {
                selector.close();
                channel.configureBlocking(true);
                return;
            }
        } catch (IOException | UnresolvedAddressException e) {
            // Closing a selector that is already closed has no effect, so this also runs safely
            // after the timeout path.
            selector.close();
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }
}
