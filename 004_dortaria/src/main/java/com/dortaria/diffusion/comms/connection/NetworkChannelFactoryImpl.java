/*
 * Opens network channels to a server and wraps them in an SSL layer when the server details ask
 * for a secure connection. createChannel connects a fresh socket first, while createReverseChannel
 * starts from a channel that is already connected. Both secure paths go through secureChannel. It
 * builds the SSL channel and returns it only after its handshake completes, turning setup and
 * handshake failures into ConnectionException.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.SSLNetworkChannel;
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
     * Built once and shared by every channel this factory creates.
     */
    private final SocketChannelFactory socketChannelFactory = new SocketChannelFactoryImpl();

    @Override
    public NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkContext networkContext)
            throws ConnectionException {

        // The socket is connected before any SSL work, so a secure connection pays the TCP connect
        // even if SSL setup then fails.
        final SocketChannel socketChannel = socketChannelFactory.connect(serverDetails);
        final NetworkChannel plainChannel = new NetworkChannel(socketChannel, networkContext);

        if (serverDetails.isSecureConnection()) {
            try {
                return secureChannel(serverDetails, initialBuffer, plainChannel);
            }
            catch (ConnectionException e) {
                // No SSL channel was returned, so the raw socket is closed here, quietly, so a
                // close error cannot replace the original cause.
                IOUtils.closeQuietly(socketChannel);
                throw e;
            }
        }
        else {
            // Without SSL, the plain channel over the new socket is returned directly and no
            // handshake takes place.
            return plainChannel;
        }
    }

    @Override
    public NetworkChannel createReverseChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkChannel networkChannel) throws ConnectionException {

        if (serverDetails.isSecureConnection()) {
            return secureChannel(serverDetails, initialBuffer, networkChannel);
        }
        else {
            // The channel passed in is returned as it is when no SSL layer is wanted.
            return networkChannel;
        }
    }

    private static NetworkChannel secureChannel(
        ServerDetails serverDetails,
        ByteBuffer initialBuffer,
        NetworkChannel plainChannel) throws ConnectionException {

        final SSLNetworkChannel sslChannel;
        try {
            final String host = serverDetails.getHost();
            // The host is always passed. The second host argument is null when host verification
            // is disabled in the server details, and the same host otherwise.
            sslChannel = new SSLNetworkChannel(
                plainChannel,
                serverDetails.getSSLContext(),
                true,
                host,
                serverDetails.isSSLHostVerificationDisabled() ? null : host,
                serverDetails.getInputBufferSize(),
                serverDetails.getOutputBufferSize());
        }
        catch (NoSuchAlgorithmException e) {
            // Wrapped so callers see only ConnectionException, with the server details in the
            // message.
            throw new ConnectionException("Connection to " + serverDetails + " has failed", e);
        }

        try {
            // The handshake may consume the initial buffer and is bounded by the server's write
            // timeout.
            sslChannel.handShake(initialBuffer, serverDetails.getWriteTimeout());
            return sslChannel;
        }
        catch (IOException ioe) {
            // The caller never receives this channel, so it is closed here before the failure is
            // rethrown.
            sslChannel.close();
            throw new ConnectionException("Connection to " + serverDetails + " has failed", ioe);
        }
    }
}
