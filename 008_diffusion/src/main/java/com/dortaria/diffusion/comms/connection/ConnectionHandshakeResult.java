package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The result of a successful connection handshake.
 */
@Immutable
public final class ConnectionHandshakeResult {

    private final NetworkChannel channel;
    private final ByteBuffer initialBuffer;
    private final ConnectionResponse connectionResponse;
    private final ServerDetails serverDetails;
    private final ClientMessageChannelFactory messageChannelFactory;

    /**
     * Constructor.
     *
     * @param channel the {@link NetworkChannel}
     * @param initialBuffer the initial {@link ByteBuffer buffer}
     * @param response the {@link ConnectionResponse}
     * @param serverDetails the {@link ServerDetails}
     * @param messageChannelFactory the {@link ClientMessageChannelFactory}
     */
    public ConnectionHandshakeResult(
        final NetworkChannel channel,
        final ByteBuffer initialBuffer,
        final ConnectionResponse response,
        final ServerDetails serverDetails,
        final ClientMessageChannelFactory messageChannelFactory) {
        // Only the references are fixed. The ByteBuffer stays mutable, so @Immutable does not
        // cover its contents.
        this.channel = channel;
        this.initialBuffer = initialBuffer;
        this.connectionResponse = response;
        this.serverDetails = serverDetails;
        this.messageChannelFactory = messageChannelFactory;
    }

    /**
     * Returns the {@link NetworkChannel} for the handshake exchange.
     *
     * @return the {@link NetworkChannel}
     */
    public NetworkChannel getChannel() {
        return channel;
    }

    /**
     * Returns the initial {@link ByteBuffer} used during the handshake.
     *
     * @return the initial {@link ByteBuffer buffer}
     */
    public ByteBuffer getInitialBuffer() {
        // This returns the stored instance. Every caller shares its position and limit.
        return initialBuffer;
    }

    /**
     * Returns the {@link ConnectionResponse} of the handshake.
     *
     * @return the {@link ConnectionResponse}
     */
    public ConnectionResponse getConnectionResponse() {
        return connectionResponse;
    }

    /**
     * Returns the {@link ServerDetails} that was used to make the connection.
     *
     * @return the {@link ServerDetails}
     */
    public ServerDetails getServerDetails() {
        return serverDetails;
    }

    /**
     * Returns the {@link ClientMessageChannelFactory} to use for constructing a new
     * message channel for this handshake.
     *
     * @return the {@link ClientMessageChannelFactory}
     */
    public ClientMessageChannelFactory getMessageChannelFactory() {
        return messageChannelFactory;
    }

    /**
     * Create a new {@link ConnectionHandshakeResult} with a new
     * {@link ConnectionResponse response}.
     *
     * @param response the {@link ConnectionResponse}
     *
     * @return the new {@link ConnectionHandshakeResult}
     */
    public ConnectionHandshakeResult withConnectionResponse(final ConnectionResponse response) {
        // This instance is left unchanged. The copy shares the same channel, buffer, server
        // details and factory; only the response differs.
        return new ConnectionHandshakeResult(
            channel,
            initialBuffer,
            response,
            serverDetails,
            messageChannelFactory);
    }

}
