/*
 * A connection handler that authenticates new connections and reconnections before passing them
 * down the chain. connect and reconnect each build an allow/deny callback, which forwards to the
 * next handler or rejects the handshake, and a session details source. Both then call
 * authenticate, which asks the authentication manager when a handler is registered and otherwise
 * allows at once. The session details are built from that source through the session details
 * factory, drawing on connection info and on whois and geo data held in the connection state.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSource;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;

import net.jcip.annotations.Immutable;

/**
 * A connection state handler that authenticates the connection.
 */
@Immutable
final class AuthenticateConnection extends AbstractConnectionHandler {

    private final AuthenticationManager authenticationManager;
    private final SessionDetailsFactory sessionDetailsFactory;

    /**
     * Constructor.
     *
     * @param authenticationManager the authentication manager
     * @param sessionDetailsFactory the factory for creating session details
     */
    public AuthenticateConnection(
        AuthenticationManager authenticationManager,
        SessionDetailsFactory sessionDetailsFactory) {
        this.authenticationManager = authenticationManager;
        this.sessionDetailsFactory = sessionDetailsFactory;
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

        // The callback may run later, from the authentication manager, so every argument it needs
        // is captured as a final parameter. Allow continues the chain with those arguments
        // unchanged.
        final AuthenticationHandler.Callback callback = new AuthenticationManager.AllowOrDeny() {
            @Override
            public void allow() {
                next.connect(
                    null,
                    handshake,
                    connectorContext,
                    connectionInfo,
                    messageChannel,
                    connectionState,
                    initialTopics);
            }

            @Override
            public void deny() {
                // A new connection has no client yet, so only the handshake is rejected.
                connectionRejected(
                    "Authentication failure",
                    handshake);
            }
        };

        // For a new connection the connector name comes from the connector configuration, whereas
        // reconnect takes it from the existing client.
        final SessionDetailsSource sessionDetailsSource = new SessionDetailsSourceImpl(
            connectorContext.getConfiguration().getName(),
            connectionState.getPrincipal(),
            connectionInfo,
            connectionState);

        // The callback is passed in rather than a result returned, because authentication can
        // finish asynchronously.
        authenticate(
            sessionDetailsSource,
            connectionState,
            callback);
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

        final AuthenticationHandler.Callback callback = new AuthenticationManager.AllowOrDeny() {
            @Override
            public void allow() {
                next.reconnect(
                    null,
                    handshake,
                    client,
                    connectorContext,
                    connectionInfo,
                    messageChannel,
                    connectionState);
            }

            @Override
            public void deny() {
                // A denied reconnect uses the client variant, which also closes the existing
                // client as aborted.
                connectionRejected(
                    "Authentication failure",
                    client,
                    handshake);
            }
        };

        // The connector name is the one the existing client reports, not the one in the current
        // connector configuration.
        final SessionDetailsSource sessionDetailsSource = new SessionDetailsSourceImpl(
            client.getConnectorName(),
            connectionState.getPrincipal(),
            connectionInfo,
            connectionState);

        authenticate(
            sessionDetailsSource,
            connectionState,
            callback);
    }

    /**
     * Authenticate the connection.
     *
     * @param sessionDetailsSource the source of session details
     * @param connectionState the connection state
     * @param callback the authentication callback
     */
    private void authenticate(
        SessionDetailsSource sessionDetailsSource,
        ConnectionState connectionState,
        AuthenticationHandler.Callback callback) {

        // With no handler registered, every connection is allowed synchronously, so the next
        // handler runs before connect or reconnect returns.
        if (authenticationManager.hasHandler()) {
            // Session details are built only when a handler will receive them, which avoids the
            // factory work otherwise.
            final SessionDetails sessionDetails = SessionDetailsImpl.createSessionDetails(sessionDetailsSource);
            // Principal and credentials are read from the connection state itself, not from the
            // details source, even though the source also holds the principal.
            authenticationManager.authenticate(
                connectionState.getPrincipal(),
                connectionState.getCredentials(),
                sessionDetails,
                callback);
        }
        else {
            callback.allow();
        }
    }

    /**
     * Implementation of {@link SessionDetailsSource}.
     */
    private class SessionDetailsSourceImpl implements SessionDetailsSource {
        /**
         * These values are fixed at construction. The class is an inner class rather than static
         * because its getters use the enclosing handler's sessionDetailsFactory.
         */
        private final String connectorName;
        private final String principal;
        private final ConnectionInfo connectionInfo;
        private final ConnectionState connectionState;

        /**
         * Constructor.
         *
         * @param connectorName the connector name
         * @param principal the principal
         * @param connectionInfo the connection info
         * @param connectionState the connection state.
         */
        public SessionDetailsSourceImpl(
            String connectorName,
            String principal,
            ConnectionInfo connectionInfo,
            ConnectionState connectionState) {
            this.connectorName = connectorName;
            this.principal = principal;
            this.connectionInfo = connectionInfo;
            this.connectionState = connectionState;
        }

        @Override
        public ClientSummary getClientSummary() {
            // A fresh summary is created on each call, from the connection info and principal
            // captured at construction.
            return sessionDetailsFactory.createClientSummary(
                connectionInfo,
                principal);
        }

        @Override
        public ClientLocation getClientLocation() {
            // Whois and geo data are read from the connection state at call time, so they reflect
            // whatever that state holds when the details are built.
            return sessionDetailsFactory.createClientLocation(
                connectionInfo,
                connectionState.getWhoIsDetails(),
                connectionState.getGeoIpData());
        }

        @Override
        public String getConnectorName() {
            return connectorName;
        }
    }
}
