/*
 * Accepts register requests, marked by an m header of "0", as new long-polling sessions. It sets
 * the connection context and builds an inbound handshake tied to the channel and the connector's
 * write timeout. Unknown protocol versions get a downgrade reply. Known versions get a protocol 6
 * or protocol 12 parser, and a message channel factory is handed to the inherited
 * acceptConnection. The parse overrides read the principal, credentials, session properties and
 * server UUID from percent-encoded request headers, and only the HTTP long-poll transport type is
 * allowed.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPMessageParser;
import com.dortaria.diffusion.comms.http.HttpClientInboundHandshake;
import com.dortaria.diffusion.comms.http.Protocol12HTTPMessageParser;
import com.dortaria.diffusion.comms.http.Protocol6HTTPMessageParser;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.URIDecoder;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Processes HTTP register connection requests.
 *
 */
@Immutable
final class HTTPRegisterConnectHandler extends AbstractHTTPConnectHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPRegisterConnectHandler.class);

    private final ClientServiceConfig configuration;
    /**
     * Both parsers are built once per handler and shared by every connection it registers. Which
     * one a connection uses depends on its protocol version.
     */
    private final HTTPMessageParser protocol6MessageParser;
    private final HTTPMessageParser protocol12MessageParser;

    /**
     * @param configuration The configuration.
     * @param pcp The plastic class pool.
     * @param messageParser The message parser to use.
     */
    HTTPRegisterConnectHandler(ClientServiceConfig configuration,
            PlasticClassPool pcp,
            MessageFromClientParser messageParser) {
        super(pcp, null, null);
        this.configuration = configuration;
        this.protocol6MessageParser = new Protocol6HTTPMessageParser(messageParser);
        this.protocol12MessageParser = new Protocol12HTTPMessageParser(messageParser);
    }

    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) throws ParseHTTPException {

        // The check is null-safe: a missing m header returns null and leaves the request to later
        // handlers.
        if (!"0".equals(request.getHeader("m"))) {
            return null;
        }

        LOG.trace("{}: register request.", configuration);

        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.CONNECTION_REQUEST);

        final ProtocolVersion protocolVersion = parseProtocol(request.getHeader("v"));
        final NetworkChannel channel = connectionHandler.getChannel();
        final Connector connector = connectionHandler.getConnector();
        // The handshake writes its replies on this channel, bounded by the connector's write
        // timeout.
        final HttpClientInboundHandshake handshake =
                new HttpClientInboundHandshake(
                        channel,
                        request,
                        configuration,
                        connector.getTimeoutsConfig().getWriteTimeout());

        // Registered before any reply is sent, so a channel error fails the handshake
        // exceptionally instead of leaving it pending.
        connectionHandler.onError(handshake::completeExceptionally);

        // Versions too old or too new to recognise get the same DOWNGRADE reply naming the current
        // version, and the connection is closed. Only known versions go on past these two checks.
        if (protocolVersion == ProtocolVersion.UNKNOWN_EARLY_VERSION) {
            handshake.respond(
                    ConnectionResponse.createResponse(
                            ProtocolVersion.CURRENT_VERSION,
                            ResponseCode.DOWNGRADE));
            return READ_CONTROL.close();
        }

        if (protocolVersion == ProtocolVersion.UNKNOWN_LATER_VERSION) {
            handshake.respond(
                    ConnectionResponse.createResponse(
                            ProtocolVersion.CURRENT_VERSION,
                            ResponseCode.DOWNGRADE));
            return READ_CONTROL.close();
        }

        // For example, a v header parsing to protocol 12 or later selects the protocol 12 parser,
        // and any earlier known version uses the protocol 6 parser.
        final HTTPMessageParser messageParser =
                protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION) ?
                        protocol12MessageParser :
                        protocol6MessageParser;

        // The factory captures this request's channel, request and chosen parser, plus the
        // connector's output buffer size. Every message channel it creates is therefore bound to
        // this connection.
        MessageChannelFactory<MessageChannelListener> messageChannelFactory =
                (connectionInfo, multiplexerClient, messageChannelListener, maximumMessageSize) ->
        new HTTPMessageChannel(
                connectionInfo,
                configuration,
                channel,
                request,
                connector.getOutputBufferSize(),
                messageParser,
                multiplexerClient,
                messageChannelListener
                );

        // A ParseHTTPException from here is an IOException, so it ends in ClientService's catch,
        // which closes the connection.
        acceptConnection(
                connectionHandler,
                request,
                protocolVersion,
                messageChannelFactory,
                handshake,
                parseConnectionType(request));

        // The returned control is tied to the handshake, rather than closing or completing the
        // read at once.
        return READ_CONTROL.suspendedComplete(handshake);
    }

    @Override
    protected String getValue(InternalHTTPRequest request, String key) {
        return request.getHeader(key);
    }

    @Override
    protected String parsePrincipal(InternalHTTPRequest request) throws ParseHTTPException {
        // A missing username gives an empty principal rather than null. A present one is
        // percent-decoded, so "a%20b" becomes "a b".
        final String principal = request.getHeader("username");
        if (principal != null) {
            return URIDecoder.percentDecode(principal);
        }
        return "";
    }

    @Override
    protected Credentials parseCredentials(InternalHTTPRequest request) throws ParseHTTPException {
        // No password header means no credentials. A present value is percent-decoded and then
        // decoded by the credentials tunnel, and an IOException from that step is rethrown as
        // ParseHTTPException.
        final String value = request.getHeader("password");
        if (value == null) {
            return CredentialsImpl.NO_CREDENTIALS;
        }

        final String decoded = URIDecoder.percentDecode(value);
        try {
            return Protocol4CredentialsTunnel.INSTANCE.decodeFromString(decoded);
        }
        catch (IOException e) {
            throw new ParseHTTPException("Invalid credentials", e);
        }
    }

    @Override
    protected Map<String, String> parseSessionProperties(InternalHTTPRequest request) throws ParseHTTPException {
        // A missing sp header gives an empty map. A present one is percent-decoded and then turned
        // into a map by ServerPropertyUtils.
        final String value = request.getHeader("sp");
        if (value == null) {
            return Collections.emptyMap();
        }

        return ServerPropertyUtils.stringToMap(URIDecoder.percentDecode(value));
    }

    @Override
    protected String parseServerUUID(InternalHTTPRequest request) throws ParseHTTPException {
        // Unlike the principal, a missing svu header gives null rather than an empty string.
        final String serverUUID = request.getHeader("svu");
        if (serverUUID != null) {
            return URIDecoder.percentDecode(serverUUID);
        }
        return null;
    }

    @Override
    protected void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException {
        // Only the HTTP long-poll transport is accepted; any other transport type throws, with the
        // type named in the message.
        if (type.getTransportType() != TransportType.HTTP_LONG_POLL) {
            throw new ParseHTTPException(
                    "Rejecting HTTP long polling connection with unsupported connection type: " + type);
        }
    }
}
