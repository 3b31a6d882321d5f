/*
 * Serves client HTTP requests whose URL ends in /diffusion or /diffusion/ by passing each one
 * through a chain of handlers built once per service. The chain runs, in order, CORS preflight
 * handling, WebSocket upgrade, a check that the connector allows long polling, poll requests,
 * register requests and sequenced requests. Each handler returns null to leave a request to the
 * others. When the chain as a whole yields null, the request gets a fixed 400 reply and the
 * connection closes. Any IOException, parse errors included, also closes the connection. The
 * service also reports a size limit derived from its configuration.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.webserver.services.WebServerService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Implementation of a protocol handler for Diffusion HTTP client connections.
 *
 */
public final class ClientService implements WebServerService {

    private static final Logger LOG = I18nLogger.getLogger(ClientService.class);
    /**
     * Matched against scheme, authority and path together. The leading .* allows any prefix, and
     * the two alternatives allow an optional trailing slash. A path such as /x/diffusion/y does
     * not match.
     */
    private static final Pattern DIFFUSION_CONTEXT = Pattern.compile(".*/diffusion$|.*/diffusion/$");
    /**
     * Built once and shared by every request. The 100-byte buffer holds the status line and the
     * blank line that ends the headers, and is flipped so its contents are ready to read.
     */
    private static final ConstantByteBufferSupplier HTTP_400_RESPONSE = new ConstantByteBufferSupplier() {
        @Override
        protected ByteBuffer initialiseBuffer() {
            ByteBuffer buffer = ByteBuffer.allocate(100);

            buffer.put(CharsetUtils.stringToASCII("HTTP/1.1 400 Bad Request"));
            buffer.put(ServerHTTPConstants.CRLFCRLF);

            buffer.flip();
            return buffer;
        }
    };

    private final ClientServiceConfig configuration;
    private final int maximumInboundRequestSize;
    private final HTTPHandler handlerChain;

    public ClientService(
            ClientServiceConfig configuration,
            ClusterPeerSessionManager clusterPeerSessionManager,
            ReverseConnectionSessionManager reverseConnectionSessionManager,
            int maximumMessageSize,
            PlasticClassPool plasticClassPool,
            MessageFromClientParser messageParser,
            TimeoutSupervisor timeoutSupervisor,
            ExecutionPool inboundThreadPool,
            ClientInfoSource accessClientInfo) {
        this.configuration = configuration;

        // A configured size below 1 counts as unset and falls back to the maximum message size.
        // For example, a configured 0 with a maximumMessageSize of 32768 gives 32768.
        int configuredSize = configuration.getMaximumInboundRequestSize();
        this.maximumInboundRequestSize =
                configuredSize >= 1 ? configuredSize : maximumMessageSize;

        // Order matters here. requireLongPolling comes after the CORS and WebSocket handlers and
        // before the poll, register and sequenced handlers. Only requests left to that later group
        // therefore depend on the connector allowing long polling.
        this.handlerChain = ChainBuilder.create(HTTPHandler.class, plasticClassPool).chain(
                CORSHandler.create(configuration),
                WebSocketUpgradeConnectHandler.create(
                        configuration,
                        plasticClassPool,
                        clusterPeerSessionManager,
                        reverseConnectionSessionManager,
                        messageParser),
                this::requireLongPolling,
                new HTTPPollHandler(configuration, accessClientInfo),
                new HTTPRegisterConnectHandler(configuration, plasticClassPool, messageParser),
                new HTTPSequencedRequestHandler(timeoutSupervisor, inboundThreadPool)
                );
    }

    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        return DIFFUSION_CONTEXT.matcher(uri.getSchemeAuthorityPath()).matches();
    }

    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) {

        // The debug setting marks the request for debugging even when debug logging is off; only
        // the log line depends on the logger level.
        if (configuration.isDebug()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "{}: HTTP request from {}: {}",
                        new Object[] {
                                configuration,
                                request.getRemoteAddress(),
                                request });
            }

            request.setDebugging(true);
        }

        try {
            ReadControl result = handlerChain.processRequest(connectionHandler, request, buffer);
            // A non-null result means a handler took the request, so its ReadControl is returned
            // unchanged.
            if (result != null) {
                return result;
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("WEBSERVER_HTTP_PROCESSING_REQUEST_NOT_HANDLED",
                        new Object[] {
                                configuration.getName(),
                                connectionHandler.getConnector().getName(),
                                request.getRemoteAddress(), request });
            }

            // Rewinding resets the shared buffer's position to zero. That way the whole 400 reply
            // is written again, even if an earlier write advanced the position.
            final ByteBuffer formatted400 = HTTP_400_RESPONSE.get();
            formatted400.rewind();
            request.writeResponse(formatted400);
            return READ_CONTROL.close();
        } catch (IOException e) {
            // Closes that Exceptions judges acceptable are only traced, and other failures are
            // logged at info. Both paths close the connection, including a ParseHTTPException
            // thrown by the register handler, which is an IOException.
            if (Exceptions.isAcceptableClose(e)) {
                LOG.trace("{}: acceptable close", configuration, e);
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("WEBSERVER_HTTP_PROCESSING_ERROR",
                            new Object[] {
                                    configuration.getName(),
                                    connectionHandler.getConnector().getName(),
                                    e });
                }
            }
            return READ_CONTROL.close();
        }
    }

    @Override
    public int getMaxInboundRequestSize() {
        return maximumInboundRequestSize;
    }

    /**
     * Chain step that returns null, letting the request pass, when the connector's configured
     * protocols include HTTP long polling. Otherwise it logs a warning, writes the request's
     * not-found response and closes the connection.
     */
    private ReadControl requireLongPolling(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) throws IOException {
        Connector connector = connectionHandler.getConnector();
        if (!connector.getConfig().getProtocols().contains(ConnectorConfig.Protocol.DIFFUSION_HTTP_LONG_POLL)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "CONNECTOR_PROTOCOL_DISABLED",
                        new Object[] {
                                ConnectorConfig.Protocol.DIFFUSION_HTTP_LONG_POLL,
                                connector,
                                request.getRemoteAddress() });
            }
            request.writeResponse(request.getNotFoundResponse());
            return READ_CONTROL.close();
        }

        return null;
    }
}
