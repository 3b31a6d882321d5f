/*
 * Turns a session connection request carried over HTTP into a call on the session managers.
 * acceptConnection computes the connection capabilities from the "ca" value and the connector's
 * compression schemes. It then passes the request through a chain of three Handler implementations
 * built once in the constructor: cluster peer handling, then reconnection by session token, then a
 * new connection. Subclasses supply how named values, the principal, credentials, session
 * properties and server UUID are read from the request, and which connection types they accept.
 * The shared parsing turns missing or malformed numeric values into ParseHTTPException, while
 * reverse connections bypass the chain and go straight to the reverse connection session manager.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.websocket.WebSocketInboundHandshake;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.URIDecoder;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Abstract implementation of {@link HTTPHandler}
 * which accepts a connection request.
 */
@Immutable
abstract class AbstractHTTPConnectHandler
    extends AbstractHTTPHandler {

    private static final Logger LOG =
        I18nLogger.getLogger(AbstractHTTPConnectHandler.class);

    /**
     * A single Handler built by ChainBuilder over the three handlers; calling acceptConnection on
     * it runs them in the order given in the constructor.
     */
    private final Handler connectionHandlers;

    /**
     * Used only by ClusterPeerConnectionHandler, for CLUSTER_PEER_CLIENT connections.
     */
    private final ClusterPeerSessionManager clusterPeerSessionManager;

    /**
     * Used only by acceptReverseConnection.
     */
    private final ReverseConnectionSessionManager reverseConnectionSessionManager;


    /**
     * Callback which when implemented would accept the connection request
     */
    public interface Handler {

        /**
         * Accept the connection.
         * @param request
         * @param protocolVersion
         * @param capabilities
         * @param messageChannelFactory
         * @param handshake
         * @param connectionType
         * @param connector
         * @return {@code true} if the connection request has been handled, false otherwise
         * @throws ParseHTTPException
         */
        boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector) throws ParseHTTPException;

    }

    /**
     * Connection Handler with an implementation of the accept connection
     */
    @Immutable
    private final class ConnectionHandler
        implements Handler {

        /**
         * Last in the chain and the catch-all: it parses a full ConnectionRequest and always
         * returns true. Parsing failures surface as ParseHTTPException before the client manager
         * is called.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector)
            throws ParseHTTPException {
            connector
                .getClientManager()
                .connect(
                    connector.getConfig(),
                    createConnectionRequest(
                        request,
                        protocolVersion,
                        capabilities,
                        connectionType),
                    request.getRemoteAddress(),
                    messageChannelFactory,
                    handshake);
            return true;
        }
    }

    /**
     * Connection Handler for a cluster peer connection
     */
    @Immutable
    private final class ClusterPeerConnectionHandler
        implements Handler {

        /**
         * First in the chain. Cluster peer clients are accepted by the cluster peer session
         * manager. While the connector awaits cluster configuration, every other connection type
         * is rejected here and reported as handled. Otherwise it returns false, letting the chain
         * continue.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector)
            throws ParseHTTPException {
            if (InternalConnectionType.CLUSTER_PEER_CLIENT.equals(connectionType)) {
                clusterPeerSessionManager.acceptConnection(
                    connector.getConfig(),
                    createConnectionRequest(
                        request,
                        protocolVersion,
                        capabilities,
                        connectionType),
                    messageChannelFactory,
                    handshake);
                return true;
            } else if (connector.isAwaitingClusterConfiguration()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "CONNECTOR_REJECTED_SESSION_AWAITING_CLUSTER_CONFIGURATION",
                        connector,
                        connectionType.getDisplayName());
                }
                // The rejection is written to the handshake directly; returning true afterwards
                // keeps the reconnection and new-connection handlers from also acting on the
                // request.
                handshake.respond(
                    ConnectionResponse.createResponse(
                        protocolVersion,
                        ResponseCode.REJECTED_SERVER_INITIALISING));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Create a {@link ConnectionRequest}
     *
     * @param request
     * @param protocolVersion
     * @param capabilities
     * @param connectionType
     * @return {@link ConnectionRequest}
     * @throws ParseHTTPException
     */
    private ConnectionRequest createConnectionRequest(
        InternalHTTPRequest request,
        ProtocolVersion protocolVersion,
        ConnectionCapabilities capabilities,
        InternalConnectionType connectionType)
        throws ParseHTTPException {

        // Integer.parseInt throws NumberFormatException for a null value as well as for text such
        // as "abc", so an absent or malformed "r" both become ParseHTTPException; an "r" of
        // "30000" gives 30000.
        int reconnectionTimeout;
        try {
            reconnectionTimeout = Integer.parseInt(getValue(request, "r"));
        } catch (NumberFormatException e) {
            throw new ParseHTTPException("Invalid reconnect timeout", e);
        }

        // The remaining fields come from the subclass parsers, any of which may throw
        // ParseHTTPException before the request is built.
        return new ConnectionRequest(
            protocolVersion,
            connectionType,
            capabilities,
            parsePrincipal(request),
            parseCredentials(request),
            parseSessionProperties(request),
            reconnectionTimeout,
            parseServerUUID(request));
    }

    /**
     * Reconnection Connection Handler with an implementation of the accept connection
     */
    @Immutable
    private final class ReconnectionHandler
        implements Handler {

        /**
         * Second in the chain. With a "c" session token, the "cs" and "ss" sequence numbers must
         * both parse as ints or ParseHTTPException is thrown, and the client manager's reconnect
         * takes over.
         */
        @Override
        public boolean acceptConnection(
            InternalHTTPRequest request,
            ProtocolVersion protocolVersion,
            ConnectionCapabilities capabilities,
            MessageChannelFactory<MessageChannelListener> messageChannelFactory,
            InboundHandshake handshake,
            InternalConnectionType connectionType,
            Connector connector)
            throws ParseHTTPException {
            String sessionToken = getValue(request, "c");
            // The absence of a session token is what separates a first connection from a
            // reconnection, so the request is passed on to ConnectionHandler.
            if (sessionToken == null) {
                return false;
            }
            int availableClientSequence = parseIntHeader(
                request,
                "cs");
            int lastServerSequence = parseIntHeader(
                request,
                "ss");
            String remoteIPAddress = request.getRemoteAddress();
            ReconnectionRequest reconnectionRequest = new ReconnectionRequest(
                protocolVersion,
                connectionType,
                capabilities,
                SessionTokenImpl.fromExternalString(sessionToken),
                availableClientSequence,
                lastServerSequence);
            connector.getClientManager().reconnect(
                reconnectionRequest,
                connector.getConfig(),
                remoteIPAddress,
                messageChannelFactory,
                handshake);
            return true;
        }
    }

    /**
     * Constructor.
     *
     * @param pcp
     * @param clusterPeerSessionManager
     * @param reverseConnectionSessionManager
     */
    AbstractHTTPConnectHandler(
        PlasticClassPool pcp,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager) {
        // Order matters here. Cluster peer handling runs first so that sessions can be rejected
        // during cluster initialisation. Reconnection must come before ConnectionHandler, because
        // ConnectionHandler accepts everything it is given.
        connectionHandlers = (Handler) ChainBuilder.create(Handler.class, pcp)
            .chain(new Handler[] {
                new ClusterPeerConnectionHandler(),
                new ReconnectionHandler(),
                new ConnectionHandler()});
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
    }

    /**
     * Accept the connection.
     *
     * @param connectionHandler
     * @param request
     * @param protocolVersion
     * @param messageChannelFactory
     * @param handshake
     * @param connectionType
     * @throws ParseHTTPException
     */
    protected final void acceptConnection(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ProtocolVersion protocolVersion,
        MessageChannelFactory<MessageChannelListener> messageChannelFactory,
        InboundHandshake handshake,
        InternalConnectionType connectionType)
        throws ParseHTTPException {
        // Capabilities are parsed once, before the chain, so every handler sees the same value
        // already reduced to the connector's compression schemes; the chain's boolean result is
        // not used.
        Connector connector = connectionHandler.getConnector();
        ConnectorConfig connectorConfig = connector.getConfig();
        connectionHandlers.acceptConnection(
            request,
            protocolVersion,
            parseConnectionCapabilities(
                request,
                connectorConfig.getCompressionSchemes()),
            messageChannelFactory,
            handshake,
            connectionType,
            connector);
    }

    /**
     * Accept a reverse connection.
     *
     * @param request
     * @param handshake
     * @param protocolVersion
     * @throws ParseHTTPException
     */
    protected final void acceptReverseConnection(
        InternalHTTPRequest request,
        WebSocketInboundHandshake handshake,
        ProtocolVersion protocolVersion)
        throws ParseHTTPException {
        // These two values are read with getHeader directly, not through the subclass's getValue,
        // and are percent-decoded before being passed on.
        String remoteServerName = URIDecoder.percentDecode(
            request.getHeader("remote"));
        String requestId = URIDecoder.percentDecode(request.getHeader("revid"));
        reverseConnectionSessionManager.acceptReverseConnection(
            new ReverseConnectionSessionRequest(
                remoteServerName,
                requestId,
                (NetworkChannel) request.getNetworkChannel(),
                protocolVersion),
            handshake);
    }

    /**
     * @param request
     * @return credentials.
     * @throws ParseHTTPException
     */
    protected abstract Credentials parseCredentials(
        InternalHTTPRequest request)
            throws ParseHTTPException;

    /**
     * @param request
     * @return the non-null connection type
     * @throws ParseHTTPException
     */
    protected final InternalConnectionType parseConnectionType(
        InternalHTTPRequest request)
            throws ParseHTTPException {
        // When byHeader finds no type (null), this becomes ParseHTTPException naming the value. A
        // recognised type is still passed to the subclass check, which may reject it.
        String typeHeaderValue = getValue(request, "ty");
        InternalConnectionType result = InternalConnectionType.byHeader(typeHeaderValue);

        if (result != null) {
            checkConnectionTypeAcceptable(result);
            return result;
        }

        throw new ParseHTTPException("Unknown connection type " + typeHeaderValue);
    }

    /**
     * Check that the connection type is acceptable
     *
     * @param connectionType
     * @throws ParseHTTPException
     */
    protected abstract void checkConnectionTypeAcceptable(
        InternalConnectionType connectionType)
            throws ParseHTTPException;

    /**
     * Parses the integer header param.
     *
     * @param request
     * @param headerKey
     * @return the parsed int
     * @throws ParseHTTPException
     */
    private int parseIntHeader(InternalHTTPRequest request, String headerKey)
        throws ParseHTTPException {
        try {
            // A missing header reaches parseInt as null, which throws NumberFormatException just
            // like non-numeric text, so both are reported as an invalid header named by headerKey.
            return Integer.parseInt(getValue(request, headerKey));
        } catch (NumberFormatException e) {
            throw new ParseHTTPException("Invalid header " + headerKey, e);
        }
    }

    /**
     * @param request
     * @param supportedCommpressionSchemes
     * @return the {@link ConnectionCapabilities}
     * @throws ParseHTTPException
     */
    private ConnectionCapabilities parseConnectionCapabilities(
        InternalHTTPRequest request,
        Set<SessionConfig.CompressionScheme> supportedCommpressionSchemes)
        throws ParseHTTPException {
        String capabilitiesHeader = getValue(
            request,
            "ca");
        // A missing header is not an error: the connection proceeds with no capabilities.
        if (capabilitiesHeader == null) {
            LOG.trace("No connection capabilties header");
            return ConnectionCapabilities.NO_CAPABILITIES;
        } else {
            byte capabilitiesByte;
            try {
                // Byte.parseByte accepts only -128 to 127, so a value such as "200" is out of
                // range. Like non-numeric text, it falls back to NO_CAPABILITIES rather than
                // failing the connection.
                capabilitiesByte = Byte.parseByte(capabilitiesHeader);
            } catch (NumberFormatException ex) {
                // don't worry about the exception, just use the default capabilities
                LOG.debug("HTTP Request has invalid capabilitiesHeader {}", capabilitiesHeader, ex);
                return ConnectionCapabilities.NO_CAPABILITIES;
            }

            ConnectionCapabilities declaredCapabilities = ConnectionCapabilities.fromByte(capabilitiesByte);
            // If the connector does not list ZLIB among its compression schemes, the zlib
            // capability the client declared is dropped from the result.
            if (!supportedCommpressionSchemes.contains(SessionConfig.CompressionScheme.ZLIB)) {
                return declaredCapabilities.withoutZlibCompression();
            } else {
                return declaredCapabilities;
            }
        }
    }

    /**
     * Gets the value for key from the request.
     *
     * @param request
     * @param key
     * @return the value
     * @throws ParseHTTPException
     */
    protected abstract String getValue(
        InternalHTTPRequest request,
        String key)
        throws ParseHTTPException;

    /**
     * Parses the principal from the request.
     *
     * @param request
     * @return the parsed principal
     * @throws ParseHTTPException
     */
    protected abstract String parsePrincipal(InternalHTTPRequest request)
        throws ParseHTTPException;

    /**
     * Parses the session properties from the request.
     *
     * @param request
     * @return the map of session properties
     * @throws ParseHTTPException
     */
    protected abstract Map<String, String> parseSessionProperties(
        InternalHTTPRequest request)
            throws ParseHTTPException;

    /**
     * Parses the server UUID from the request.
     *
     * @param request
     * @return the parsed server UUID
     * @throws ParseHTTPException
     */
    protected abstract String parseServerUUID(InternalHTTPRequest request)
        throws ParseHTTPException;

}
