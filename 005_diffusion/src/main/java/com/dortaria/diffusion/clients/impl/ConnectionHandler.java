package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

/**
 * An interface for modules intercepting connections with the servers.
 *
 */
public interface ConnectionHandler {

  /**
   * This method will be called to initiate a connection with the server.
   * <p>
   * If this method is part of a chain, it will pass on the handshake, context, etc and call the next handler in the
   * next field.
   * <p>
   * Performing any checks itself may cause the connection attempt to be rejected.
   *
   * @param next
   *          the next handler in the chain
   * @param inboundHandshake
   *          the inbound handshake
   * @param connectorContext
   *          the pool context passed to the connection request
   * @param connectionRequest
   *          the connection request message
   * @param messageChannelFactory
   *          the message factory to be used for creating the outbound message channel
   * @param remoteIPAddress
   *          IP address of the client (if possible to determine)
   * @param connectionState
   *          the accumulating set of state items
   */
  void connect(
      @ChainBuilder.ExplicitChain ConnectionHandler next,
      InboundHandshake inboundHandshake,
      ConnectorContext connectorContext,
      ConnectionRequest connectionRequest,
      MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
      String remoteIPAddress,
      ConnectionState connectionState
      );

  /**
   * This method will be called to reconnect with the server.
   * <p>
   * If this method is part of a chain, it will pass on the handshake, context, etc and call the next handler in the
   * next field.
   * <p>
   * Performing any checks itself may cause the connection attempt to be rejected.
   *
   * @param next
   *          the next handler in the chain
   * @param inboundHandshake
   *          the inbound handshake
   * @param connectorContext
   *          the pool context passed to the reconnection request
   * @param reconnectionRequest
   *          the reconnection request message
   * @param messageChannelFactory
   *          the message factory to be used for creating the outbound message channel
   * @param remoteIPAddress
   *          IP address of the client (if possible to determine)
   * @param connectionState
   *          the accumulating set of state items
   * @param reconnectingClient
   *          the client to be reconnected
   * @param clientInfo
   *          the information of the client
   */
  void reconnect(
      @ChainBuilder.ExplicitChain ConnectionHandler next,
      InboundHandshake inboundHandshake,
      ConnectorContext connectorContext,
      ReconnectionRequest reconnectionRequest,
      MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
      String remoteIPAddress,
      ConnectionState connectionState,
      InternalClient reconnectingClient,
      ClientInfo clientInfo);

}
