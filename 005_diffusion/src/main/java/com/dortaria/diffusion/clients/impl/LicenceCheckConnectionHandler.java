/*
 * Connection handler that lets a connect or reconnect continue only when the licence checks permit
 * the request's connection type. A permitted request is passed unchanged to the next handler. A
 * refused request is answered through the inherited connectionRejected with LICENSE_EXCEEDED and
 * the request's own protocol version, and the next handler is not called, so the chain stops here.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecks;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

import net.jcip.annotations.Immutable;

/**
 * A ConnectionHandler that applies licence checks.
 *
 * That is, it rejects connections that are not permitted by the licence
 * for the requested connection type.
 *
 */
@Immutable
final class LicenceCheckConnectionHandler extends AbstractConnectionHandler {
  /**
   * Gives the permit-or-refuse answer for a connection type; it is consulted once on each connect
   * and each reconnect.
   */
  private final ConnectionLicenseChecks licenceChecks;

  /**
   * Constructor.
   *
   * @param licenceChecks the licence checks
   */
  LicenceCheckConnectionHandler(ConnectionLicenseChecks licenceChecks) {
    this.licenceChecks = licenceChecks;
  }

  @Override
  public void connect(
      ConnectionHandler next,
      InboundHandshake inboundHandshake,
      ConnectorContext connectorContext,
      ConnectionRequest connectionRequest,
      MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
      String remoteIPAddress,
      ConnectionState connectionState) {

    // The decision rests only on the connection type carried by the request; the IP address and
    // connection state are not consulted.
    if (licenceChecks.verifyConnectionPermitted(connectionRequest.getConnectionType())) {
      next.connect(
          null,
          inboundHandshake,
          connectorContext,
          connectionRequest,
          messageChannelFactory,
          remoteIPAddress,
          connectionState
          );
    } else {
      // The rejection uses the request's protocol version, so the response goes back to the client
      // through the inbound handshake.
      connectionRejected(
          ResponseCode.LICENSE_EXCEEDED,
          connectionRequest.getProtocolVersion(),
          inboundHandshake
      );
    }
  }

  @Override
  public void reconnect(
      ConnectionHandler next,
      InboundHandshake inboundHandshake,
      ConnectorContext connectorContext,
      ReconnectionRequest reconnectionRequest,
      MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
      String remoteIPAddress,
      ConnectionState connectionState,
      InternalClient reconnectingClient,
      ClientInfo clientInfo) {

    // Reconnections face the same licence test as new connections, using the type from the
    // reconnection request.
    if (licenceChecks.verifyConnectionPermitted(reconnectionRequest.getConnectionType())) {
      next.reconnect(
          null,
          inboundHandshake,
          connectorContext,
          reconnectionRequest,
          messageChannelFactory,
          remoteIPAddress,
          connectionState,
          reconnectingClient,
          clientInfo
      );
    } else {
      // On refusal the reconnecting client is not passed on, so no later handler sees this
      // reconnection attempt.
      connectionRejected(
          ResponseCode.LICENSE_EXCEEDED,
          reconnectionRequest.getProtocolVersion(),
          inboundHandshake
      );
    }
  }
}
