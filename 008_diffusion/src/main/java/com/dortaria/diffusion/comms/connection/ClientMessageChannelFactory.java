package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

/**
 * Creates the client side {@link MessageChannel} of a transport once its
 * connection handshake has succeeded.
 */
@FunctionalInterface
public interface ClientMessageChannelFactory {

    /**
     * Create the message channel.
     *
     * @param response the response to the connection request
     * @param networkChannel the connected network channel
     * @param serverDetails the details of the server connected to
     * @param connectionType the type of the connection
     * @param connectionCapabilities the capabilities of the connection
     * @param multiplexerClient the multiplexer client the channel serves
     * @param messageChannelListener the listener for channel events
     * @param maximumMessageSize the largest message the channel accepts
     * @return the message channel
     */
    MessageChannel create(
        ConnectionResponse response,
        NetworkChannel networkChannel,
        ServerDetails serverDetails,
        InternalConnectionType connectionType,
        ConnectionCapabilities connectionCapabilities,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener messageChannelListener,
        int maximumMessageSize);
}
