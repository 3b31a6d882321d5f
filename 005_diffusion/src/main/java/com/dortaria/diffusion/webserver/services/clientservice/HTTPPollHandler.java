/*
 * Treats requests whose m header is "1" as polls. It marks the connection as a poll, resolves the
 * session token to a client and, for a live client, attaches the connection and request so that
 * client can answer the poll later. A token naming no client, or a client awaiting reconnection,
 * gets an aborted or unknown-session response, and the connection closes. Other classes can send
 * the same preset aborted response through writeAbortedResponse.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Processes HTTP poll requests from clients.
 */
@Immutable
final class HTTPPollHandler extends AbstractHTTPHandler {

    private static final Logger LOG = I18nLogger.getLogger(HTTPPollHandler.class);
    /**
     * Shared preset response: the base class preamble, a body of '1', a blank line and one fixed
     * trailing byte. It is flipped so it is ready to read, and 200 bytes is the room reserved for
     * all of it.
     */
    static final ConstantByteBufferSupplier POST_REJECT_RESPONSE = new ConstantByteBufferSupplier() {
        @Override
        protected ByteBuffer initialiseBuffer() {
            ByteBuffer buffer = ByteBuffer.allocate(200);

            writeResponsePreamble(buffer);
            buffer.put((byte) '1');
            buffer.put(ServerHTTPConstants.CRLFCRLF);
            buffer.put((byte) 0x1C);
            buffer.flip();
            return buffer;
        }
    };
    private final ClientServiceConfig configuration;
    private final ClientInfoSource accessClientInfo;

    HTTPPollHandler(
            ClientServiceConfig configuration,
            ClientInfoSource accessClientInfo) {
        this.configuration = configuration;
        this.accessClientInfo = accessClientInfo;
    }

    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) throws IOException {
        // A missing m header also compares unequal, so such requests fall through to later
        // handlers.
        if (!"1".equals(request.getHeader("m"))) {
            return null;
        }

        // The context is set before the token is parsed. An IOException from parsing or from a
        // write propagates to ClientService, which closes the connection.
        connectionHandler.setContext(HTTPConnectionContext.HandlerContext.POLL_REQUEST);

        SessionToken token = parseSessionToken(request);
        InternalClient client = getClient(connectionHandler, token);

        LOG.trace("{}: poll request for client '{}'", configuration, client);
        // The token names no client, or one awaiting reconnection, whose channel has closed. With no
        // client nor client info for the token and protocol 12 or later, a base64 aborted response
        // is sent and the context is reset to NO_REQUEST. Otherwise the unknown-session response is
        // sent: the client reconnects. Both paths close the connection, so a failed write is only
        // logged.
        if (client == null || client.isAwaitingReconnection()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("WEBSERVER_NEW_SESSION_IN_POLL_METHOD", request.getHeader("c"), request.getRemoteAddress());
            }

            // The v header is read only on this failure path; a successful poll never parses it.
            final ProtocolVersion version = parseProtocol(request.getHeader("v"));
            if (client == null && accessClientInfo.getClientInfo(token) == null &&
                    !version.isEarlierThan(ProtocolVersion.PROTOCOL_12_VERSION)) {
                writeBase64AbortedResponse(request);
                connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);
            } else {
                ByteBuffer response = request.getUnknownSessionResponse();
                try {
                    request.writeResponse(response);
                } catch (IOException e) {
                    LOG.debug("Unable to send response to client", e);
                }
            }
            return READ_CONTROL.close();
        }

        // The connection is bound to the client first, and then the channel and request are
        // recorded as the client's pending poll. Returning complete rather than close leaves the
        // connection open for that reply.
        connectionHandler.setClientForPollingConnection(client);
        client.setLastPollRequest(connectionHandler.getChannel(), request);
        return READ_CONTROL.complete();
    }

    /**
     * Writes the shared preset rejection. A failed write is logged at debug and swallowed, so
     * callers carry on as though it had been sent.
     */
    static void writeAbortedResponse(InternalHTTPRequest request) {
        try {
            request.writeResponse(POST_REJECT_RESPONSE.get());
        } catch (IOException e) {
            LOG.debug("Unable to write abort message to client", e);
        }
    }
}
