package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ClientState;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.connection.ClientConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPCallbackMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPCometMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientInboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPIframeMessageChannel;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.comms.tcp.TCPMessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketClientInboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketClientInboundHandshakeV10;
import com.dortaria.diffusion.comms.websocket.WebSocketClientMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketClientMessageChannelV10;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageFromClientParser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.WebSocketDetails;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.Connector;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
import com.dortaria.diffusion.io.nio.NIOTaskSwitchHandler;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service responsible for creating client sessions.
 *
 *
 */
public final class ClientService implements WebServerService {
    /**
     * logger.
     */
    private static final Logger LOG =
                            LoggerFactory.getLogger(ClientService.class);

    /**
     * Pattern for Web Client paths.
     */
    private static final Pattern DIFFUSION_CONTEXT =
                            Pattern.compile(".*/diffusion$|.*/diffusion/$");

    /**
     * The service config.
     */
    private final ClientServiceConfig theClientServiceConfig;

    /**
     * The perl5 style matcher for Websocket Origin.
     */
    private Pattern theWebSocketOrigin = null;

    /**
     * The perl5 style matcher for CORS Origin.
     */
    private Pattern theCorsOrigin = null;

    /**
     * The max inbound request size.
     */
    private final int theMaxInboundRequestSize;

    /**
     * Create the ClientService.
     *
     * @param config - the ClientService service configuration.
     */
    public ClientService(ClientServiceConfig config) {
        theClientServiceConfig = config;

        //
        // Set the max inbound request size.
        int maxInboundRequestSize = config.getMaximumInboundRequestSize();
        // Zero or negative configured sizes fall back to the VM-wide maximum message size. Any
        // positive value is used as given.
        if (maxInboundRequestSize < 1) {
            //
            // Use the default.
            maxInboundRequestSize =
                    DiffusionVM.INSTANCE.getMaximumMessageSize();
        }
        theMaxInboundRequestSize = maxInboundRequestSize;

        //
        // Create the pattern matcher for web socket processing.
        String webSocketOrigin = config.getWebsocketOrigin();
        if (webSocketOrigin != null) {
            try {
                // A syntax error only logs a warning and leaves the pattern null. A null pattern
                // makes every WebSocket request return early, the same as when no origin is
                // configured.
                theWebSocketOrigin = Pattern.compile(webSocketOrigin);
            } catch (PatternSyntaxException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText(
                        "WEBSERVER_INVALID_REGEX_EXPRESSION_FOR_WEBSOCKET_ORIGIN"),
                        this, webSocketOrigin, ex.getLocalizedMessage());
                }
            }
        }

        //
        // Create the pattern matcher for CORS processing.
        String corsOrigin = config.getCORSOrigin();
        if (corsOrigin != null) {
            try {
                // As with the WebSocket origin, an invalid expression leaves the CORS pattern
                // null, and every OPTIONS request is then refused.
                theCorsOrigin = Pattern.compile(corsOrigin);
            } catch (PatternSyntaxException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText(
                        "WEBSERVER_INVALID_REGEX_EXPRESSION_FOR_CORS_ORIGIN"),
                        this, corsOrigin, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Check the url patter for a session
     *
     * @param request represents the HTTP request.
     * @return true if matches else false.
     * @see com.dortaria.diffusion.webserver.services.WebServerService#urlPatternMatches(com.dortaria.diffusion.http.HTTPRequestImpl)
     */
    @Override
    public boolean urlPatternMatches(HTTPRequestImpl request) {
        // The whole path must match, so it has to end in "/diffusion" or "/diffusion/". The
        // leading ".*" allows any prefix, including none. "/app/diffusion/" and "/diffusion"
        // match, but "/diffusion/x" does not.
        Matcher matcher =
                    DIFFUSION_CONTEXT.matcher(request.getURI().getPath());
        return matcher.matches();
    }

    /**
     * Process the request.
     *
     * @param connectionHandler represents the HTTP connection.
     * @param request - the client session request.
     * @return a NIOTaskControl or null.
     * @see com.dortaria.diffusion.webserver.services.WebServerService#processRequest(com.dortaria.diffusion.comms.http.HTTPConnectionHandler,
     * com.dortaria.diffusion.http.HTTPRequestImpl)
     */
    @Override
    public NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler,
                                         HTTPRequestImpl request) {
        //
        // Check for debugging.
        if (theClientServiceConfig.isDebug()) {
            request.setDebugging(true);
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: HTTP request {}", this, request);
            }
        }

        try {
            // OPTIONS is tested first, so a preflight request is always answered as CORS and never
            // reaches WebSocket or HTTP dispatch.
            if (request.isOptions()) {
                return handleCORSRequest(connectionHandler, request);
            } else if (WebSocketDetails.isWebSocketRequest(request)) {
                return handleWebSocketRequest(connectionHandler, request);
            } else {
                return handleHTTPRequest(connectionHandler, request);
            }
        } catch (IOException ex) {
            // Exceptions that HTTPConstants treats as acceptable are logged only at trace level.
            // All others are logged at info. In both cases the method falls through and returns
            // null.
            if (!HTTPConstants.isAcceptableException(ex)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("WEBSERVER_HTTP_PROCESSING_ERROR"),
                            this, connectionHandler.getConnectorName(), ex.getLocalizedMessage());
                }
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("{}: HTTP Processing error {}", this, ex);
            }
        } catch (DiffusionException ex) {
            if (!HTTPConstants.isAcceptableException(ex)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("WEBSERVER_HTTP_PROCESSING_ERROR"),
                        this, connectionHandler.getConnectorName(), ex.getLocalizedMessage());
                }
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("{}: HTTP Processing error: ", this, ex);
            }
        }

        return null;
    }

    /**
     * Handle the CORS request.
     *
     * @param connectionHandler to process the request.
     * @param request a CORS request.
     * @return the NIOTaskControl or null.
     * @throws DiffusionException
     * @throws IOException
     */
    private NIOTaskControl handleCORSRequest(
        HTTPConnectionHandler connectionHandler,
        HTTPRequestImpl request) throws DiffusionException, IOException {

        if (LOG.isTraceEnabled()) {
            LOG.trace("{} : CORS Request", this);
        }

        //
        // Validate CORS is supported.
        if (theCorsOrigin == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                    "WEBSERVER_CORS_ORIGIN_NOT_DEFINED_OR_INVALID"), this);
            }
            return null;
        }

        //
        // First validate headers
        String methodHeader = request.getHeader(
                            "access-control-request-method");
        if (methodHeader == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD"),
                        this, "access-control-request-method");
            }
            return null;
        }

        // The comparison is case-sensitive. Any requested method other than exactly "POST" gets a
        // not-implemented response instead of the CORS headers.
        if (!methodHeader.equals("POST")) {
            request.writeNotImplementedResponse();
            return null;
        }

        String originHeader = request.getHeader("origin");
        if (originHeader == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN"),
                        this, "(unset)", theCorsOrigin.pattern());
            }
            return null;
        }

        // matches() requires the whole Origin value to fit the pattern; matching a substring is
        // not enough.
        Matcher matcher = theCorsOrigin.matcher(originHeader);
        if (matcher.matches()) {
            //
            // Write the response.
            HTTPResponse httpResponse = new HTTPResponse();
            httpResponse.setServer();
            httpResponse.setMimeType("text/plain");

            httpResponse.setHeader(
                "Access-Control-Allow-Methods",
                "POST, OPTIONS");

            //
            // Collect expected headers.
            ArrayList<String> listOfHeaders =
                new ArrayList<>(HTTPConstants.CORS_RESPONSE_HEADERS_VALUES);

            String accessControlRequestHeader =
                request.getHeader("access-control-request-headers");

            // Validate for null header
            if (accessControlRequestHeader == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD"), this,
                        "access-control-request-headers");
                }
                return null;
            } else {
                // Entries are split on commas without trimming, so any space after a comma stays
                // part of the name. Duplicates are detected by exact string comparison against the
                // default header list and against earlier entries, so " X-A" and "X-A" count as
                // different names.
                String[] requestHeaders =
                    accessControlRequestHeader.split(",");
                //
                // Filter out duplicates
                for (String requestedHeader : requestHeaders) {
                    if (!listOfHeaders.contains(requestedHeader)) {
                        listOfHeaders.add(requestedHeader);
                    }
                }
            }

            httpResponse.setHeader(
                "Access-Control-Allow-Headers",
                Utils.join(listOfHeaders, ", "));

            // The max age is in seconds, so 1728000 lets the browser cache this preflight result
            // for 20 days (1728000 / 86400).
            httpResponse.setHeader("Access-Control-Max-Age",
                "1728000");

            // The request's own Origin is echoed back, not the configured pattern, because the
            // pattern is not a literal origin.
            httpResponse.setHeader("Access-Control-Allow-Origin",
                originHeader);
            httpResponse.setConnectionKeepAlive();

            request.writeResponse(httpResponse.generateResponseBuffer());

            return FileService.finishedProcessing(connectionHandler, request);
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN"), this,
                        originHeader, theCorsOrigin.pattern());
            }
        }

        return null;
    }

    /**
     * Handle a HTTP request.
     *
     * @param connectionHandler represents HTTP request.
     * @param request to process.
     * @return a NIOTaskControl or null.
     * @throws DiffusionException
     */
    private NIOTaskControl handleHTTPRequest(
        HTTPConnectionHandler connectionHandler,
        HTTPRequestImpl request) throws DiffusionException {

        // Any command value other than the four listed, including unrecognised ones, is handled as
        // a sequenced request.
        switch (ClientHTTPRequestHelper.getCommand(request)) {
            case 0:
                return handleHTTPRegisterRequest(connectionHandler,
                        request);
            case 29:
                return handleHTTPCloseRequest(connectionHandler,
                        request);
            case 3:
                return handleHTTPDuplexConnectionRequest(
                        connectionHandler, request);
            case 1:
                return handleHTTPPollRequest(connectionHandler, request);
            default:
                return handleHTTPSequencedRequest(
                        connectionHandler, request);
        }
    }

    /**
     * Handle a poll request for a HTTP client session.
     *
     * @param connectionHandler represents the HTTP connection.
     * @param request to process.
     * @return a NIOTaskControl or null.
     * @throws MessageChannelException
     */
    private NIOTaskControl handleHTTPPollRequest(
        HTTPConnectionHandler connectionHandler, final HTTPRequestImpl request)
            throws MessageChannelException {

        // Get the client id and locate the client
        String clientID = ClientHTTPRequestHelper.getClientID(request);

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: poll request for client '{}'.", this, clientID);
        }

        ClientImpl client = ClientManager.INSTANCE.getClient(clientID);
        // An unknown client ID gets an aborted response and the connection is not resumed.
        if (client == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WEBSERVER_NEW_SESSION_IN_POLL_METHOD"),
                    clientID,
                    request.getRemoteAddress());
            }

            //
            // Cause client to re-establish session.
            ClientHTTPRequestHelper.writeAbortedResponse(request);
            return null;
        }

        //
        // Make sure we receive an immediate close if the other side goes away.
        connectionHandler.setClient(client);
        connectionHandler.setPollingRequestConnection();
        // This check comes after the handler has been bound to the client. The exception
        // propagates to processRequest instead of being answered here.
        if (!client.isConnected()) {
            // The client or channel has been closed.
            throw new MessageChannelException("Connection reset by peer",
                            MessageChannelClosedReason.UNEXPECTED_ERROR);
        }

        //
        // Set the poll request
        HTTPMessageChannel messageChannel =
                        (HTTPMessageChannel) client.getMessageChannel();
        // If there is no message channel, the poll is not registered, but the client is still
        // woken below.
        if (messageChannel != null) {
            messageChannel.setLastPollRequest(connectionHandler, request);
        }

        // Reset the input buffer ready for new message tags.
        ByteBuffer buffer = connectionHandler.getChannel().getInputBuffer();
        // The buffer may still hold bytes that arrived after this poll request, such as the start
        // of the next one. compact() moves those unread bytes to the front and leaves the buffer
        // ready for more input, so they are kept. For example, position 10 and limit 14 become 4
        // kept bytes at index 0 with position 4. clear() is used only when nothing is left unread.
        if (buffer.hasRemaining()) {
            buffer.compact();
        } else {
            buffer.clear();
        }

        // The wakeup happens after the poll request is set, so pending output for the client can
        // be written to this request.
        client.wakeup();

        //
        // Wait then we have writen the response...
        return new NIOTaskResume();
    }

    /**
     * Handle a register request.
     *
     * @param connectionHandler represents the HTTP connection.
     * @param request to process.
     * @return a NIOTaskControl or null.
     */
    private NIOTaskControl handleHTTPRegisterRequest(
        HTTPConnectionHandler connectionHandler, HTTPRequestImpl request)
            throws DiffusionException {

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: register reguest.", this);
        }

        ClientImpl client = null;
        HTTPMessageChannel messageChannel = null;
        InboundHandshake handshake = null;
        try {

            //
            // Get client connection information from connection handler.
            ClientConnectionInfo connectionInfo =
                                new ClientConnectionInfo(request);
            connectionInfo.setInitialState(ClientState.PROCESSING);

            //
            // Check we are not trying to reconnect.
            boolean reconnect = false;
            String clientId = connectionInfo.getClientId();
            // A reconnect is attempted only when the request carries a client ID. If reconnection
            // fails, the ID is removed from the connection info before a new client is created.
            if (clientId != null) {
                client = tryReconnect(connectionHandler, clientId);
                if (client != null) {
                    reconnect = true;
                } else {
                    connectionInfo.setClientID(null);
                }
            }

            Connector connector = connectionHandler.getConnector();
            if (!reconnect) {
                client = ClientManager.INSTANCE.createClient(connector.getConfig());
            }

            final ThreadLocalBuffers outputBuffers =
                        connector.getThreadLocalOutputBuffers();

            //
            // Create a HTTP client connection. Choose between Iframe, Comet
            // message channel if request does not contain callback.
            if (request.isGet()) {
                messageChannel = new HTTPIframeMessageChannel(
                                    connectionInfo.getCapabilities(),
                                    theClientServiceConfig, request,
                                    outputBuffers);
            } else if (connectionInfo.getConnectionType()
                                     .isCategory(ConnectionCategory.COMET)) {
                messageChannel = new HTTPCometMessageChannel(
                                        connectionInfo.getCapabilities(),
                                        theClientServiceConfig, request,
                                        outputBuffers);
            } else {
                messageChannel = new HTTPCallbackMessageChannel(
                                        connectionInfo.getCapabilities(),
                                        theClientServiceConfig, request,
                                        outputBuffers);
            }
            // The register request itself becomes the channel's current poll request, so the
            // connection reply can be written on it.
            messageChannel.setLastPollRequest(connectionHandler, request);

            //
            // Create an allocate the client handshake.
            handshake = new HttpClientInboundHandshake(messageChannel, client);

            // A ConnectionException from acceptConnection is swallowed and no failure response is
            // written. Any other Throwable reaches the outer catch, which does write a failure
            // response through the handshake.
            try {

                //
                // Start the connection.
                boolean started = client.acceptConnection(connectionInfo,
                                                          messageChannel,
                                                          reconnect, handshake);

                if (started) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: HTTP Client connection was started.",
                                this);
                    }

                    return httpNioTaskControl(request);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                            "{}: HTTP Client connection was not started.",
                            this);
                    }

                    return null;
                }
            } catch (ConnectionException ignored) {
                //
                // Ignored.
            }

            return null;

        } catch (Throwable ex) {
            // The handshake is still null here if the failure happened before it was built, for
            // example while reading connection info. In that case no failure response can be
            // written, and the error is only logged.
            handleConnectionException("HTTP ", handshake, ex);
        }

        return null;

    }

    /**
     * Handle a HTTP close request for a HTTP client session.
     *
     * @param connectionHandler represents the HTTP connection.
     * @param request to process.
     * @return a NIOTaskControl or null.
     * @throws MessageChannelException
     */
    private NIOTaskControl handleHTTPCloseRequest(
        HTTPConnectionHandler connectionHandler, final HTTPRequestImpl request)
            throws MessageChannelException {

        // Get the client id and locate the client
        String clientID = ClientHTTPRequestHelper.getClientID(request);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: Close request for client '{}'.", this, clientID);
        }

        //
        // Send the client an empty response.
        try {
            // The empty response is sent before the client is closed. If writing fails, the
            // channel is not marked ready for EOF, but the client is still closed below.
            request.writeEmptyResponse();
            connectionHandler.getChannel().setReadyForEOF(true);
        } catch (IOException ignore) {
            //
            // Ignored.
        }

        //
        // Now close the client down.
        ClientImpl client = ClientManager.INSTANCE.getClient(clientID);
        // For an unknown ID the response has already been sent and there is nothing to close.
        if (client != null) {
            client.close(ClientCloseReason.CLOSED_BY_CLIENT, null);
        }

        return null;
    }

    /**
     * Handle a HTTP Duplex connection request.
     *
     * @param connectionHandler represents HTTP connection.
     * @param request the duplex connection request.
     * @return a NIOTaskControl or null.
     */
    private NIOTaskControl handleHTTPDuplexConnectionRequest(
        HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: HTTP Duplex Connection request.", this);
        }

        // The handshake is created outside the try block, so it is never null when passed to
        // handleConnectionException.
        InboundHandshake handshake =
                new HTTPDuplexClientInboundHandshake(request.getChannel());
        try {

            //
            // Get client connection information from connection handler.
            ClientConnectionInfo connectionInfo =
                    new ClientConnectionInfo(request);

            ClientImpl client = null;
            boolean reconnect = false;
            String clientId = connectionInfo.getClientId();
            if (clientId != null) {
                client = tryReconnect(connectionHandler, clientId);
                if (client != null) {
                    reconnect = true;
                } else {
                    connectionInfo.setClientID(null);
                }
            }

            Connector connector = connectionHandler.getConnector();
            if (!reconnect) {
                client = ClientManager.INSTANCE.createClient(
                                        connector.getConfig());
            }

            HTTPDuplexClientMessageChannel messageChannel =
                    new HTTPDuplexClientMessageChannel(request.getChannel(),
                                    connectionInfo.getCapabilities(),
                                    new TCPMessageFromClientParser(),
                                    connector.getThreadLocalOutputBuffers());

            try {

                //
                // Start the connection.
                boolean started = client.acceptConnection(connectionInfo,
                                                          messageChannel,
                                                          reconnect, handshake);

                if (started) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: HTTP Duplex connection was started.", this);
                    }

                    // On success, the underlying channel is handed to the duplex message channel,
                    // which handles all later traffic on it.
                    return new NIOTaskSwitchHandler(messageChannel);

                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{}: HTTP Duplex connection was not started.",
                                this);
                    }

                    return null;
                }
            } catch (ConnectionException ignored) {
                //
                // Ignored.
            }

            return null;

        } catch (Throwable ex) {
            handleConnectionException("HTTP Duplex", handshake, ex);
        }

        return null;
    }

    /**
     * Handle a HTTP sequenced request which includes check clients messages.
     *
     * @param connectionHandler represents HTTP connection.
     * @param request to process.
     * @return a NIOTaskControl or null.
     * @throws DiffusionException
     */
    private NIOTaskControl handleHTTPSequencedRequest(
            HTTPConnectionHandler connectionHandler,
            HTTPRequestImpl request) throws DiffusionException {

        // Make sure we receive an immediate close if the other side goes away.
        connectionHandler.setSequencedRequestConnection();

        // Get the client id and locate the client
        String clientID = ClientHTTPRequestHelper.getClientID(request);

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: HTTP request for {}.", this, clientID);
        }

        ClientImpl client = ClientManager.INSTANCE.getClient(clientID);

        //
        // Make sure we receive an immediate close if the other side goes away.
        connectionHandler.setClient(client);
        // A disconnected client throws before any response is written, so no empty response is
        // sent in that case.
        if (client != null) {
            if (!client.isConnected()) {
                // The client or channel has been closed.
                throw new MessageChannelException("Connection reset by peer",
                                MessageChannelClosedReason.UNEXPECTED_ERROR);
            }
        }

        //
        // Write an empty response and mark the channel ready for EOF before
        // the request is queued.
        try {

            request.writeEmptyResponse();
            connectionHandler.getChannel().setReadyForEOF(true);

        } catch (Throwable ex) {

            // A write failure closes the client with IO_EXCEPTION, and the error is not rethrown.
            if (client != null) {
                client.close(ClientCloseReason.IO_EXCEPTION, ex);
            }

            //
            // Swallow the exception here.
            return null;
        }

        // An unknown client has already had its empty response, so the request is simply dropped.
        if (client == null) {
            //
            // The client does not exist.
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: request for non-existent client: {}", this,
                        clientID);
            }

            return null;
        }

        //
        // If the client is being terminated we don't queue requests.
        if (client.getState().isCloseDown()) {
            return null;
        }

        HTTPMessageChannel messageChannel =
            (HTTPMessageChannel) client.getMessageChannel();
        if (messageChannel != null) {
            try {
                // A failure to queue closes the message channel and is rethrown, so processRequest
                // logs it.
                messageChannel.queueRequest(request);
            } catch (DiffusionException ex) {
                messageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR,
                                     ex);
                throw ex;
            }

            //
            // Process the queued requests.
            try {
                messageChannel.processRequests();
            } catch (DiffusionException ex) {
                messageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR,
                                     ex);
                throw ex;
            }

        } else {
            // Without a message channel the client is closed as an internal error. The connection
            // is still resumed or released by httpNioTaskControl below.
            client.close(ClientCloseReason.INTERNAL_ERROR,
                    new DiffusionException("ClientService " + this +
                    " has no message channel for client " + client +
                    " connected on " + client.getConnectorName()));
        }
        return httpNioTaskControl(request);
    }

    /**
     * Handle a Web Socket request.
     *
     * @param connectionHandler represents HTTP connection.
     * @param request Web Socket request.
     * @return a NIOTaskControl or null.
     */
    private NIOTaskControl handleWebSocketRequest(
        HTTPConnectionHandler connectionHandler,
        HTTPRequestImpl request) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: Web Socket Request.", this);
        }

        //
        // Validate web socket is supported.
        if (theWebSocketOrigin == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_WEBSOCKET_ORIGIN_NOT_DEFINED_OR_INVALID"), this);
            }
            return null;
        }

        NIOBufferedChannel channel = request.getChannel();
        WebSocketDetails wsDetails = new WebSocketDetails(request);

        if (wsDetails.getOrigin() == null) {
            // Unread handshake bytes are discarded before the channel is closed, so no further
            // request is parsed from it.
            channel.clearInputBuffer();
            channel.close();

            if (LOG.isWarnEnabled()) {
                String missingHeaders = String.format("'%s' or '%s'",
                        "origin",
                        "sec-websocket-origin");

                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD"), this,
                        missingHeaders);
            }

            return null;
        }

        //
        // Check if we want to accept this origin.
        Matcher matcher = theWebSocketOrigin.matcher(wsDetails.getOrigin());

        if (matcher.matches()) {

            InboundHandshake handshake;
            // The same version flag selects both the handshake here and the message channel below,
            // which keeps the two paired.
            if (wsDetails.isVersion10()) {
                handshake = new WebSocketClientInboundHandshakeV10(request);
            } else {
                // The secure-response setting is passed only to the non-version-10 handshake.
                handshake = new WebSocketClientInboundHandshake(request,
                        theClientServiceConfig.isWebsocketSecureResponse());
            }

            try {

                //
                // Get client connection information from connection handler.
                ClientConnectionInfo connectionInfo =
                        new ClientConnectionInfo(request);

                ClientImpl client = null;
                boolean reconnect = false;
                String clientId = connectionInfo.getClientId();
                if (clientId != null) {
                    client = tryReconnect(connectionHandler, clientId);
                    if (client != null) {
                        reconnect = true;
                    } else {
                        connectionInfo.setClientID(null);
                    }
                }

                Connector connector = connectionHandler.getConnector();
                if (!reconnect) {
                    client = ClientManager.INSTANCE.createClient(
                                            connector.getConfig());
                }

                TCPMessageChannel messageChannel;
                if (wsDetails.isVersion10()) {
                    messageChannel =
                            new WebSocketClientMessageChannelV10(channel,
                                        connectionInfo.getCapabilities(),
                                        new WebSocketMessageFromClientParser(),
                                        connector.getThreadLocalOutputBuffers());
                } else {
                    messageChannel =
                            new WebSocketClientMessageChannel(channel,
                                        connectionInfo.getCapabilities(),
                                        new WebSocketMessageFromClientParser(),
                                        connector.getThreadLocalOutputBuffers());
                }

                try {

                    //
                    // Start the connection
                    boolean started = client.acceptConnection(connectionInfo,
                                                              messageChannel,
                                                              reconnect, handshake);

                    if (started) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("{}: HTTP client connection was started.", this);
                        }

                        // The channel is handed over to the WebSocket message channel for all
                        // later frames.
                        return new NIOTaskSwitchHandler(messageChannel);
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("{}: HTTP client connection was not started.", this);
                        }

                        return null;
                    }

                } catch (ConnectionException ignored) {
                    //
                    // Ignored.
                }

                return null;

            } catch (Throwable ex) {
                handleConnectionException("Web Socket", handshake, ex);
            }

        } else {
            // A non-matching origin closes the connection without any handshake reply.
            channel.clearInputBuffer();
            channel.close();

            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText(
                        "WEBSERVER_CONNECTION_REJECTED_ORIGINPATTERN_MISMATCH"), this,
                        wsDetails.getOrigin(), theWebSocketOrigin.pattern());
            }
        }

        return null;
    }

    /**
     * Try and reconnect to a dropped client.
     *
     * @param connectionHandler - the connection handler
     * @param clientId - the ID of the client to attempt to reconnect to
     * @return the client if it could be reconnected, else null
     */
    private ClientImpl tryReconnect(HTTPConnectionHandler connectionHandler,
                                    String clientId) {
        ConnectorConfig connectorConfig =
            connectionHandler.getConnector().getConfig();

        // A keep-alive of zero or less means the connector does not support reconnection. Any
        // client ID supplied is then ignored and a new session is created.
        if (connectorConfig.getReconnect().getKeepAlive() <= 0) {
            //
            // This connector does not support reconnection
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: Attempt to reconnect to client '{}' but connector {} does not support reconnection.",
                          this, clientId, connectorConfig.getName());
            }

            return null;
        }

        ClientImpl client = ClientManager.INSTANCE.getClient(clientId);
        if (client != null) {
            // The existing client is returned whatever its state; acceptConnection is told this is
            // a reconnect.
            return client;
        }

        // The client no longer exists.
        else if (LOG.isDebugEnabled()) {
            LOG.debug("{}: Attempt to reconnect to client '{}' which does not exist - probably timed out.",
                      this, clientId);
        }

        return null;
    }

    /**
     * Returns the HTTP NIO task control for the service...
     *
     * @param request for an HTTP request.
     * @return the NIO task control or null.
     */
    private NIOTaskControl httpNioTaskControl(final HTTPRequestImpl request) {
        // The connection is resumed only when callback requests are not being closed and the
        // request asked for keep-alive. The input buffer is cleared first so the next request
        // starts empty. Otherwise null is returned.
        if (!(theClientServiceConfig.isClosingCallbackRequests()) &&
            request.isKeepAlive()) {

            request.getChannel().clearInputBuffer();
            return new NIOTaskResume();
        } else {
            return null;
        }
    }

    /**
     * Handles an exceptions whilst making a connection.
     *
     * @param type of connection handshake.
     * @param handshake to handle.
     * @param ex - the exception.
     */
    private void handleConnectionException(final String type,
                                           final InboundHandshake handshake,
                                           Throwable ex) {

        // The handshake is null only when the failure came before it was created.
        if (handshake != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{}: connection request failed.  Sending failed response {}.",
                    this, type, ex);
            }

            handshake.writeConnectFailedResponse((byte) 127);
        } else if (LOG.isDebugEnabled()) {

            LOG.debug(
                "{}: connection request failed - no handshake found {}.",
                this, type, ex);
        }
    }

    /**
     * Return the maximum inbound request size. This is the maximum number of
     * bytes the connection handler should buffer on an inbound request before
     * it should reject the request.
     *
     * @return The maximum inbound request size.
     */
    @Override
    public int getMaxInboundRequestSize() {
        // This value was resolved in the constructor, so configured values below 1 have already
        // been replaced by the VM maximum message size.
        return theMaxInboundRequestSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The result looks like: ClientService "name", using the configured service name.
        return String.format("%s \"%s\"", getClass().getSimpleName(),
                theClientServiceConfig.getName());
    }
}
