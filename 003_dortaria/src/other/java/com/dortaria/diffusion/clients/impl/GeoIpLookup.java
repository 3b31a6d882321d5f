/*
 * Adds GeoIP data for the remote address to the connection state during connect and reconnect,
 * then passes the call to the next ConnectionHandler. The lookup runs only when the GeoIPManager
 * reports it is enabled; otherwise the state is left unchanged. Either way, each method always
 * delegates, passing null as the next handler's own successor.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import net.jcip.annotations.Immutable;

/**
 * A component of the ClientContext that, if GeoIP is enabled, looks up
 * geoIP data and adds it to the connection state.
 */
@Immutable
final class GeoIpLookup implements ConnectionHandler {
    private final GeoIPManager geoIPManager;

    /**
     * Create a new geoIP lookup handler.
     * @param geoIPManager manager for lookups
     */
    public GeoIpLookup(final GeoIPManager geoIPManager) {
        this.geoIPManager = geoIPManager;
    }

    @Override
    public void connect(
            final ConnectionHandler next,
            final InboundHandshake handshake,
            final ConnectorContext connectorContext,
            final ConnectionInfo connectionInfo,
            final MessageChannel messageChannel,
            final ConnectionState connectionState,
            final TopicSet initialTopics) {

        if (geoIPManager.isEnabled()) {
            // The data is set before delegating, so handlers later in the chain can read it from
            // connectionState.
            connectionState.setGeoIpData(geoIPManager.getGeoIPData(connectionInfo.getRemoteAddress()));
        }

        // Delegation is unconditional, so a disabled lookup never stops the connection from
        // proceeding.
        next.connect(null, handshake, connectorContext, connectionInfo, messageChannel, connectionState, initialTopics);
    }

    @Override
    public void reconnect(
            final ConnectionHandler next,
            final InboundHandshake handshake,
            final ClientPackageInterface client,
            final ConnectorContext connectorContext,
            final ConnectionInfo connectionInfo,
            final MessageChannel messageChannel,
            final ConnectionState connectionState) {

        if (geoIPManager.isEnabled()) {
            // Reconnects get a fresh lookup, because the remote address may differ from the
            // original connection.
            connectionState.setGeoIpData(geoIPManager.getGeoIPData(connectionInfo.getRemoteAddress()));
        }

        next.reconnect(null, handshake, client, connectorContext, connectionInfo, messageChannel, connectionState);
    }

}
