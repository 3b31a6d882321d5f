/*
 * Checks an inbound connection request before passing it along the handler chain. A request
 * carrying this server's own UUID is rejected as loopback. Otherwise fixed session properties are
 * built, attached to the handshake and given, with the principal, credentials and client-proposed
 * properties, to the AuthenticationManager. The result comes back through a callback: allow merges
 * the returned properties into the same map, records it on the ConnectionState and forwards to the
 * next handler, while deny answers the handshake with AUTHENTICATION_FAILED and stops.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A connection handler that performs authentication for a connection request. If authentication is successful it
 * proceeds with the chain, if authentication fails the request is rejected.
 */
@Immutable
final class AuthenticateConnection extends AbstractConnectionHandler {
    private static final Logger LOG = I18nLogger.getLogger(AuthenticateConnection.class);

    private final AuthenticationManager authenticationManager;
    private final String serverName;
    private final String serverUUID;
    private final FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator;

    AuthenticateConnection(
        InternalServerConfig serverConfig,
        AuthenticationManager authenticationManager,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator) {
        this.authenticationManager = authenticationManager;
        this.serverName = serverConfig.getServerName();
        // Kept as a string so it can be compared directly with the UUID string in each request; a
        // request with no UUID makes equals return false and is not treated as loopback.
        this.serverUUID = serverConfig.getServerUUID().toString();
        this.fixedSessionPropertiesGenerator = fixedSessionPropertiesGenerator;
    }

    @Override
    public void connect(
        ConnectionHandler next,
        InboundHandshake handshake,
        ConnectorContext connectorContext,
        ConnectionRequest connectionRequest,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> messageChannelFactory,
        String remoteIPAddress,
        ConnectionState connectionState) {

        // Reject any attempt to connect from the same server
        if (serverUUID.equals(connectionRequest.getServerUUID())) {
            // The first argument is a message key for the I18nLogger, with the server name as its
            // parameter.
            LOG.error("REMOTE_SERVER_CONNECTION_FROM_CURRENT_SERVER", serverName);
            // Rejection uses the protocol version the request itself declared.
            connectionRejected(
                ResponseCode.LOOPBACK_DENIED, connectionRequest.getProtocolVersion(), handshake);
            return;
        }

        // Built before authentication so the manager sees the server-derived properties, and so
        // the callback below can add to the same map.
        final Map<String, String> sessionProperties =
            createSessionProperties(connectorContext, connectionRequest, remoteIPAddress, connectionState);

        // Attached before authenticate is called, so the properties are on the handshake whether
        // the outcome is allow or deny.
        handshake.putExtraSessionProperties(sessionProperties);

        final AuthenticationManager.Callback callback = new AuthenticationManager.Callback() {
            @Override
            public void allow(Map<String, String> result) {
                // Merges the manager's result into sessionProperties in place; this is the same
                // map object already given to the handshake and to the manager.
                ServerPropertyUtils.updateSessionProperties(sessionProperties, result);

                // Recorded before forwarding so handlers later in the chain can read the
                // authenticated properties from connectionState.
                connectionState.setAuthenticationResult(sessionProperties);

                // Only the allow path continues the chain; as in the base class, the next handler
                // receives null as its own successor.
                next.connect(null, handshake, connectorContext,
                    connectionRequest, messageChannelFactory,
                    remoteIPAddress, connectionState);
            }

            @Override
            public void deny() {
                // Ends the request here: the client gets AUTHENTICATION_FAILED and next is never
                // called.
                AbstractConnectionHandler.connectionRejected(ResponseCode.AUTHENTICATION_FAILED,
                    connectionRequest.getProtocolVersion(), handshake);

            }
        };

        // A copy, so removing a key below leaves the request's own map unchanged.
        final Map<String, String> proposedProperties = new HashMap<>(connectionRequest.getProposedSessionProperties());

        // The $Environment entry is withheld from what the manager sees as client-proposed; if
        // absent, remove does nothing.
        proposedProperties.remove("$Environment");

        // Attempt authentication
        authenticationManager.authenticate(connectionRequest.getPrincipal(),
            connectionRequest.getCredentials(),
            sessionProperties,
            proposedProperties,
            callback);
    }

    /**
     * Starts from the fixed properties the generator derives from the principal, remote address,
     * client and transport type, connector name and geo-IP data. It then lets the client override
     * only keys listed as client-settable.
     */
    private Map<String, String> createSessionProperties(
        ConnectorContext connectorContext,
        ConnectionRequest connectionRequest,
        String remoteIPAddress,
        ConnectionState connectionState) {
        final InternalConnectionType connectionType = connectionRequest.getConnectionType();
        final Map<String, String> sessionProperties =
            fixedSessionPropertiesGenerator.generate(connectionRequest.getPrincipal(),
                remoteIPAddress,
                connectionType.getClientType(),
                connectorContext.getConfiguration().getName(),
                connectionType.getTransportType(),
                connectionState.getGeoIpData());

        // Copied only to be read; lookups here do not touch the request's map.
        final Map<String, String> proposedProperties = new HashMap<>(connectionRequest.getProposedSessionProperties());
        // A proposed key outside CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES is ignored. A listed key
        // with no proposed value (get returns null) keeps the generated value. A listed key with a
        // value replaces the generated one.
        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES.forEach(k -> {
            final String v = proposedProperties.get(k);
            if (v != null) {
                sessionProperties.put(k, v);
            }
        });
        return sessionProperties;
    }
}
