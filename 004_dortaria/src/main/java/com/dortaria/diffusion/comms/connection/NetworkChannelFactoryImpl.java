package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.SSLNetworkChannel;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.proxy.DirectTransportInfo;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.Immutable;

/**
 * Basic implementation.
 */
@Immutable
public final class NetworkChannelFactoryImpl implements NetworkChannelFactory {

    /**
     * Built once from the default timeouts and shared by every channel this factory creates.
     */
    private final SocketChannelFactory socketChannelFactory;

    /**
     * Constructor.
     *
     * @param defaultTimeouts - the timeout configuration
     */
    public NetworkChannelFactoryImpl(TimeoutsConfig defaultTimeouts) {
        socketChannelFactory = new SocketChannelFactory(defaultTimeouts);
    }

    @Override
    public NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        UnifiedSelector selector,
        DirectByteBufferPool directBuffers)
            throws ConnectionException {

        // The plain channel is always created first; in secure mode it becomes the transport
        // beneath the SSL channel.
        SocketChannel socketChannel = socketChannelFactory.connect(serverDetails);
        NetworkChannel plainChannel = new NetworkChannel(
            socketChannel,
            serverDetails.getWriteTimeout(),
            new DirectTransportInfo(socketChannel),
            selector,
            directBuffers);

        // The TLS handshake completes before the channel is returned, so callers always get a
        // channel ready for application data. The initial buffer is used only on this path.
        if (serverDetails.isSecureConnection()) {
            try {
                final SSLNetworkChannel sslChannel = new SSLNetworkChannel(
                    plainChannel,
                    serverDetails.getSSLContext(),
                    true,
                    serverDetails.getInputBufferSize(),
                    serverDetails.getOutputBufferSize());

                try {
                    sslChannel.handShake(initialBuffer);
                    return sslChannel;
                }
                catch (IOException ioe) {
                    // A failed handshake closes the SSL channel before the failure is reported, so
                    // the channel is never returned half-open.
                    sslChannel.close();
                    throw new ConnectionException("Connection to " + serverDetails + " has failed", ioe);
                }
            }
            catch (NoSuchAlgorithmException e) {
                // This is thrown while constructing the SSL channel, so no SSL channel exists yet.
                // The raw socket is closed directly, and quietly, so a close error cannot replace
                // the original cause.
                IOUtils.closeQuietly(socketChannel);

                throw new ConnectionException("Connection to " + serverDetails + " has failed", e);
            }
        }
        else {
            return plainChannel;
        }
    }
}
