/*
 * Acts as one link in the connection handler chain that lets a new or reattaching connection
 * continue only if the licence permits its connection type. When permitted, it forwards the same
 * arguments to the next handler; otherwise it rejects the handshake with a fixed message and the
 * chain stops there. No state is kept beyond the licence check object, so one instance can serve
 * every connection.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;

import net.jcip.annotations.Immutable;

/**
 * Perform licensing checks on the connection.
 */
@Immutable
final class ConnectionLicenceChecks extends AbstractConnectionHandler {

    private final ClientContext.LicenceChecks licenceChecks;

    /**
     * Constructor.
     *
     * @param licenceChecks {@link ClientContext.LicenceChecks} to use.
     */
    ConnectionLicenceChecks(ClientContext.LicenceChecks licenceChecks) {
        this.licenceChecks = licenceChecks;
    }

    @Override
    public void connect(
            ConnectionHandler chain,
            InboundHandshake handshake,
            ConnectorContext connectorContext,
            ConnectionInfo connectionInfo,
            MessageChannel messageChannel,
            ConnectionState connectionState,
            TopicSet initialTopics) {

        if (licenceChecks.verifyConnectionPermitted(connectionInfo.getConnectionType())) {
            // The next handler receives null as its own chain argument, as it does in reconnect.
            chain.connect(null, handshake, connectorContext, connectionInfo, messageChannel,
                connectionState, initialTopics);
        }
        else {
            // On rejection the rest of the chain is not called; connectionRejected comes from
            // AbstractConnectionHandler.
            connectionRejected("Not permitted by licence", handshake);
        }
    }


    @Override
    public void reconnect(
            ConnectionHandler chain,
            InboundHandshake handshake,
            ClientPackageInterface client,
            ConnectorContext connectorContext,
            ConnectionInfo connectionInfo,
            MessageChannel messageChannel,
            ConnectionState connectionState) {
        if (licenceChecks.verifyConnectionPermitted(connectionInfo.getConnectionType())) {
            chain.reconnect(null, handshake, client, connectorContext, connectionInfo, messageChannel, connectionState);
        }
        else {
            // This rejection also passes the existing client along with the handshake.
            connectionRejected("Not permitted by licence", client, handshake);
        }
    }
}
