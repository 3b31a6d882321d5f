/*
 * Connection helper for a publisher's connection to a server. It builds the outbound handshake,
 * supporting only TCP server details, and forwards message channel state changes and send
 * completions to the PublisherServerConnectionImpl it was created with.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.comms.tcp.TCPClientOutboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;

public final class PublisherServerConnectionHelper extends ClientConnectionHelper {

    public PublisherServerConnectionHelper(PublisherServerConnectionImpl connection) {
        super((byte) 16, connection);
    }

    @Override
    protected OutboundHandshake createHandshake(ServerConnectionImpl connection, boolean reconnect)
        throws ConnectionException {
        // The details must be a ServerDetailsImpl; any other implementation fails with a
        // ClassCastException rather than the ConnectionException below.
        ServerDetailsImpl details = (ServerDetailsImpl) connection.getServerDetails();

        if (details.isTCP()) {
            TCPClientOutboundHandshake handshake =
                new TCPClientOutboundHandshake(getType(), connection, reconnect);
            handshake.setOutputBufferSize(details.getOutputBufferSize());
            return handshake;
        } else {
            throw new ConnectionException("Server details " + details + " not supported");
        }
    }

    @Override
    public void messageChannelStateChanged(MessageChannelState state) {
        // The superclass handles the state change first, and only then is the publisher connection
        // notified.
        super.messageChannelStateChanged(state);
        ((PublisherServerConnectionImpl) getConnection()).messageChannelStateChanged(state);
    }

    /**
     * Send completions go only to the publisher connection; the superclass implementation is not
     * called.
     */
    @Override
    public void messageSendComplete(MessageChannel channel, final MessageChannelSendResult result) {
        ((PublisherServerConnectionImpl) getConnection()).messageSendComplete(channel, result);
    }
}
