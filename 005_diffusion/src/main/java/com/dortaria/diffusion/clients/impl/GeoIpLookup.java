/*
 * Connection handler that, when GeoIP lookup is enabled, resolves the remote IP address to GeoIP
 * data and stores it in the shared ConnectionState. Later handlers in the chain read it from that
 * state. Connect and reconnect behave the same: the lookup happens first, then every argument is
 * passed unchanged to the next handler. When lookup is disabled, the state's GeoIP field is not
 * touched here, so it keeps whatever value it already had.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;

import net.jcip.annotations.Immutable;

/**
 * {@link ConnectionHandler} that does geo-ip lookup.
 * <p>
 * When enabled, the looked-up data is stored in the connection state
 * before passing on to the next handler.
 */
@Immutable
final class GeoIpLookup implements ConnectionHandler {

  /**
   * Decides whether lookup is enabled and performs it; both are checked per call, so enabling can
   * change between connections.
   */
  private final GeoIPManager geoIPManager;

  /**
   * Create an instance.
   * @param geoIPManager the geo-ip manager
   */
  GeoIpLookup(GeoIPManager geoIPManager) {
    this.geoIPManager = geoIPManager;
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

    if (geoIPManager.isEnabled()) {
      // Must run before next.connect so that handlers further down the chain see the data when
      // they read the connection state.
      connectionState.setGeoIpData(geoIPManager.getGeoIPData(remoteIPAddress));
    }
    // Called whether or not lookup is enabled, so this handler never ends or rejects a connection
    // itself.
    next.connect(
        null,
        inboundHandshake,
        connectorContext,
        connectionRequest,
        messageChannelFactory,
        remoteIPAddress,
        connectionState
        );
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

    if (geoIPManager.isEnabled()) {
      // Same ordering as in connect: the state is filled before the next handler sees it.
      connectionState.setGeoIpData(geoIPManager.getGeoIPData(remoteIPAddress));
    }
    // Always forwards, passing the reconnecting client and its info through untouched.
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
  }
}
