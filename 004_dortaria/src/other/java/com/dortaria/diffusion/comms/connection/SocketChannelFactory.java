/*
 * Opens outbound TCP socket channels to a server, either through a configured proxy's handshake or
 * directly. The package-level connect tunes a fresh channel (no Nagle delay, requested buffer
 * sizes), optionally binds a local address, then passes it to the private connect, which connects
 * in non-blocking mode under a selector wait and returns the channel in blocking mode. Failures
 * close the channel and surface as a ConnectionException, apart from the proxy path, which only
 * wraps the proxy's APIException. The two warning flags are shared by every call on one instance.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.datatypes.ConfigurationUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Small utility class to create outbound socket channels.
 */
@Immutable
final class SocketChannelFactory {

    private static final Logger LOG = I18nLogger.getLogger(SocketChannelFactory.class);

    /**
     * Fallback connect timeout, used only when the server details give a timeout below 1; the
     * private connect treats it as milliseconds.
     */
    private final long defaultTimeout;

    /**
     * Each flag is flipped once by compareAndSet, so each buffer mismatch warning is logged at
     * info level at most once per factory; later mismatches fall through to the trace branch.
     */
    private final AtomicBoolean inputBufferOversizedWarned = new AtomicBoolean();
    private final AtomicBoolean outputBufferOversizedWarned = new AtomicBoolean();

    /**
     * Constructor.
     *
     * @param timeoutsConfig XML timeouts configuration
     */
    SocketChannelFactory(TimeoutsConfig timeoutsConfig) {
        defaultTimeout = timeoutsConfig.getConnectionTimeout();
    }

    /**
     * Creates a new connection to a server.
     *
     * @param serverDetails The details of the server.
     *
     * @return A new connection to the server.
     * @throws ConnectionException If no connection could be made.
     */
    SocketChannel connect(ServerDetails serverDetails) throws ConnectionException {
        // With a proxy, all local socket setup below is skipped and the proxy's handshake supplies
        // the channel.
        ProxyConnector proxy = serverDetails.getProxyConnector();
        if (proxy != null) {
            try {
                return proxy.doHandshake(serverDetails);
            }
            catch (APIException e) {
                throw new ConnectionException("Failed to connect to proxy", e);
            }
        }

        // Stays null if the address or open step throws, so the catch only closes a channel that
        // exists.
        SocketChannel socketChannel = null;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(serverDetails.getHost(), serverDetails.getPort());

            int sendBufferSize = serverDetails.getOutputBufferSize();
            int receiveBufferSize = serverDetails.getInputBufferSize();

            socketChannel = SocketChannel.open();

            // Blocking during setup; the private connect switches to non-blocking for the connect
            // and restores blocking before returning.
            socketChannel.configureBlocking(true);
            socketChannel.socket().setTcpNoDelay(true);
            socketChannel.socket().setSendBufferSize(sendBufferSize);
            socketChannel.socket().setReceiveBufferSize(receiveBufferSize);

            // The operating system may adjust requested sizes, so read them back: requesting 1000
            // and reading back 2000 logs the send-buffer warning once.
            int actualSendBufferSize = socketChannel.socket().getSendBufferSize();
            int actualReceiveBufferSize = socketChannel.socket().getReceiveBufferSize();

            if (actualSendBufferSize != sendBufferSize && outputBufferOversizedWarned.compareAndSet(false, true)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                            "COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                            "Outbound Connection",
                            ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
                            ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
                }
            }
            else if (LOG.isTraceEnabled()) {
                LOG.trace(
                        "Outbound Connection: socket send buffer requested was allocated: {}",
                        ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
            }

            if (actualReceiveBufferSize != receiveBufferSize
                && inputBufferOversizedWarned.compareAndSet(false, true)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                            "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                            "Outbound Connection",
                            ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
                            ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
                }
            }
            else if (LOG.isTraceEnabled()) {
                LOG.trace(
                        "Outbound Connection: socket receive buffer requested was allocated: {}",
                        ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
            }

            // Binding must happen before connecting; a BindException closes the channel here and
            // gets its own message naming the local address.
            if (serverDetails.getLocalSocketAddress() != null) {
                try {
                    socketChannel.bind(serverDetails.getLocalSocketAddress());
                }
                catch (BindException e) {
                    IOUtils.closeQuietly(socketChannel);
                    throw new ConnectionException(
                            String.format(
                                    "Cannot bind socket to local address \"%s\": %s",
                                    serverDetails.getLocalSocketAddress(),
                                    e.getLocalizedMessage()),
                            e);
                }
            }

            // Zero or negative means use the default; if the default is also below 1, the private
            // connect waits with no time limit.
            long timeout = serverDetails.getConnectionTimeout();
            if (timeout < 1) {
                timeout = defaultTimeout;
            }
            connect(socketChannel, socketAddress, (int) timeout);

            return socketChannel;
        }
        catch (IOException | UnresolvedAddressException e) {
            if (socketChannel != null) {
                IOUtils.closeQuietly(socketChannel);
            }
            throw new ConnectionException("Failed to connect to " + serverDetails, e);
        }
    }

    /**
     * Connect to an endpoint with timeout. <br/>
     * PLEASE NOTE: If the timeout is exceeded the channel is closed.
     *
     * @param channel The channel.
     * @param endpoint The target.
     * @param timeout The timeout bounds.
     * @throws IOException If the connection fails or times out.
     */
    private static void connect(SocketChannel channel, SocketAddress endpoint, int timeout) throws IOException {
        Selector selector;
        try {
            // If no selector can be opened the channel is closed too, keeping the rule that
            // callers never get back an open channel after a failure.
            selector = Selector.open();
        }
        catch (IOException e) {
            IOUtils.closeQuietly(channel);
            throw e;
        }

        channel.configureBlocking(false);
        try {
            // A connect can complete at once, in which case no selector wait is needed.
            if (channel.connect(endpoint)) {
                selector.close();
                channel.configureBlocking(true);
                return;
            }

            // Deadline tracking: with timeout 5000 and a start time of 1000, endTime is 6000; a
            // wakeup at 3500 without a connection leaves 2500 for the next select.
            long timeoutLeft = timeout;
            long endTime = SystemTime.currentTimeMillis() + timeout;
            channel.register(selector, SelectionKey.OP_CONNECT);

            do {
                // A timeout of 0 or less makes select block indefinitely and the loop exits only
                // on success or an exception; finishConnect returning false simply loops again.
                final int ret = selector.select(timeout <= 0 ? 0 : timeoutLeft);
                if (ret > 0 && channel.finishConnect()) {
                    selector.close();
                    channel.configureBlocking(true);
                    return;
                }

                timeoutLeft = endTime - SystemTime.currentTimeMillis();
            }
            while (timeout <= 0 || timeoutLeft > 0);

            selector.close();
            channel.configureBlocking(true);
            // This exception is caught just below, which closes the channel as the method's
            // contract promises.
            throw new SocketTimeoutException("SocketChannel.connect() timed out after " + timeout + "ms");
        }
        catch (IOException | UnresolvedAddressException e) {
            selector.close();
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }
}
