/*
 * Sets up an outbound event publisher connection over TCP. doHandShake first installs a TCP
 * message channel on the helper, using the buffer size given at construction, and then runs the
 * connect exchange on the same NIO channel, returning its response.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.OutboundConnectionHelper;
import com.dortaria.diffusion.comms.connection.OutboundHandshakeImpl;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

/**
 * Class to do the outbound TCP handshake and create the messaging channel.
 *
 */
public final class TCPEventPublisherOutboundHandshake extends OutboundHandshakeImpl {
    /**
     * Output buffer size handed to the message channel; the constructor always overwrites this
     * zero initial value.
     */
    private int theOutputBufferSize = 0;

    /**
     * Construct the handshake
     *
     * @param aBufferSize buffers to use to send messages.
     */
    public TCPEventPublisherOutboundHandshake(int aBufferSize) {
        theOutputBufferSize = aBufferSize;
    }

    /**
     * {@inheritDoc}
     * @throws ConnectionException
     */
    public final ConnectionResponse doHandShake(OutboundConnectionHelper aHelper, NIOBufferedChannel aChannel) throws ConnectionException {
        // The channel uses all capabilities and a parser for messages to the event publisher, and
        // passes null where the client handshake passes a topic alias map.
        aHelper.setMessageChannel(new TCPMessageChannel(
                                      aChannel,
                                      ConnectionCapabilities.ALL_CAPABILITIES,
                                      theOutputBufferSize,
                                      new TCPMessageToEventPublisherParser(),
                                      null));
        // Connects with a fixed type byte and null credentials, unlike the client handshake, which
        // sends the connection's credentials and topics.
        return TCPHandshakeUtils.connect((byte) 1, aChannel, null);
    }
}
