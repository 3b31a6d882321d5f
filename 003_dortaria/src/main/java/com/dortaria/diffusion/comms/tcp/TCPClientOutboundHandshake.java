package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.comms.connection.ClientOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.OutboundConnectionHelper;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

/**
 * Class to do the outbound TCP handshake and create the messaging channel.
 *
 */
public final class TCPClientOutboundHandshake extends ClientOutboundHandshake {
    /**
     * Connection type byte sent in the handshake.
     */
    private final byte theType;
    /**
     * Stays 0 unless setOutputBufferSize is called before doHandShake.
     */
    private int theOutputBufferSize = 0;

    /**
     * Construct the handshake
     *
     * @param type connection type byte
     * @param aConnection required for the credentials
     * @param reconnection indicates if this handshake is to attempt to reconnect to a
     *             client that already exists on the server.
     */
    public TCPClientOutboundHandshake(byte type, ServerConnectionImpl aConnection, boolean reconnection) {
        super(aConnection, reconnection);
        theType = type;
    }

    /**
     * @param aBufferSize buffers to use to send messages.
     */
    public void setOutputBufferSize(int aBufferSize) {
        theOutputBufferSize = aBufferSize;
    }

    /**
     * {@inheritDoc}
     * @throws ConnectionException
     */
    public ConnectionResponse doHandShake(OutboundConnectionHelper aHelper, NIOBufferedChannel aChannel) throws ConnectionException {
        ServerConnectionImpl aConnection = getConnection();
        final TopicAliasMap topicAliases = aConnection.getTopicAliasMap();
        // The message channel is installed on the helper before the handshake bytes are written.
        // The parser and the channel share the connection's topic alias map.
        aHelper.setMessageChannel(new TCPMessageChannel(aChannel, ConnectionCapabilities.ALL_CAPABILITIES, theOutputBufferSize, new TCPMessageToClientParser(topicAliases), topicAliases));
        
        // The existing client id is sent only on reconnection. Null asks the server for a new
        // client.
        String currentClientId = null;
        if (isReconnecting()) {
            currentClientId = aConnection.getClientID();
        }
        
        return TCPHandshakeUtils.connect(theType, aChannel, aConnection.getCredentials(), aConnection.getTopics().toString(), currentClientId);
    }
}
