package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.comms.connection.ClientOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.OutboundConnectionHelper;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.time.SystemTime;

/**
 * Performs the handshake between Diffusion Clients and Diffusion Server.
 * <p>
 * The object of this socket handshake is to perform the processing of the
 * state data and configuration information for a new Client connection from
 * the client to the server, and provide suitable responses.
 */
public final class TCPClientOutboundHandshake extends ClientOutboundHandshake {

  private final InternalConnectionType theType;
  private final ConnectionCapabilities capabilities;

  /**
   * Constructor
   *
   * @param type The type of this connection
   * @param connection The connection
   * @param isReconnect Flag indicating whether or not we're reconnecting
   * @param capabilities the definition of the connection capabilities
   */
  public TCPClientOutboundHandshake(
      InternalConnectionType type,
      ServerConnectionImpl connection,
      boolean isReconnect,
      ConnectionCapabilities capabilities) {
    super(connection, isReconnect);
    theType = type;
    // Only checked when assertions are enabled.
    assert capabilities != null;
    this.capabilities = capabilities;
  }

  /**
   * The message channel is set on the helper before the connect exchange, but the request and its
   * response go directly over the raw channel.
   */
  @Override
  public ConnectionResponse doHandShake(OutboundConnectionHelper helper, NIOBufferedChannel channel) throws ConnectionException {
    final ServerConnectionImpl connection = getConnection();
    final TopicAliasMap topicAliasMap = connection.getTopicAliasMap();
    final int outputBufferSize = helper.getServerDetails().getOutputBufferSize();
    final ThreadLocalBuffers tlb = ThreadLocalBuffers.getInstance("Client", outputBufferSize);
    final TCPMessageToClientParser messageParser = new TCPMessageToClientParser(new SystemTime(), topicAliasMap);

    // Set the message channel on the connection
    helper.setMessageChannel(
        new TCPMessageChannel(channel, capabilities, messageParser, topicAliasMap, tlb));

    // clientId stays null on a first connect; TCPHandshakeUtils skips null data items, so only the
    // topics string is sent then.
    String clientId = null;
    if (isReconnecting()) {
      clientId = connection.getIdentity();
    }

    return TCPHandshakeUtils.connect(
        theType,
        channel,
        connection.getCredentials(),
        capabilities,
        connection.getTopics().toString(),
        clientId);
  }
}
