package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.comms.http.HTTPConnectionContext.HandlerContext.NO_REQUEST;
import static com.dortaria.diffusion.comms.http.HTTPConnectionContext.HandlerContext.SEQUENCED_REQUEST;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * A simple handler which is responsible for handling
 * incoming sequenced client HTTP requests.
 *
 * <p/>
 * A {@link HTTPSequencedRequestHandler} is only capable of parsing sequenced
 * requests.
 *
 */
final class HTTPSequencedRequestHandler extends AbstractHTTPHandler {
    private static final Logger LOG = I18nLogger.getLogger(HTTPSequencedRequestHandler.class);

    private final TimeoutSupervisor timeoutSupervisor;
    private final ExecutionPool inboundPool;

    /**
     * Constructor.
     *
     * @param timeoutSupervisor to manage timeouts wrt inbound tasks
     * @param inboundPool to execute inbound tasks
     */
    HTTPSequencedRequestHandler(TimeoutSupervisor timeoutSupervisor, ExecutionPool inboundPool) {
        this.timeoutSupervisor = timeoutSupervisor;
        this.inboundPool = inboundPool;
    }

    @Override
    public ReadControl processRequest(
        final HTTPConnectionHandler connectionHandler,
        final InternalHTTPRequest request,
        ByteBuffer buffer) throws IOException {

        final String sequenceValue = request.getHeader("s");
        // Without both the "m" and "s" headers the request is not handled as sequenced, and null
        // is returned before the connection context is changed.
        if (request.getHeader("m") == null || sequenceValue == null) {
            return null;
        }
        connectionHandler.setContext(SEQUENCED_REQUEST);

        // Get the session token
        final SessionToken token = parseSessionToken(request);

        // Get the client associated to token
        final InternalClient client = getClient(connectionHandler, token);
        LOG.trace("HTTP request for {}", client);
        if (client == null) {
            LOG.trace("request for non-existent client: {}", request);

            // For an unknown session the response is written, the context is reset and the
            // connection is closed.
            respondToUnknownOrDisconnectedSession(request);
            connectionHandler.setContext(NO_REQUEST);
            return READ_CONTROL.close();
        }

        // Get the HTTP message channel identified by the session token
        final MessageChannel mc = client.getMessageChannel();

        if (mc == null) {
            LOG.warn("HTTP_SEND_INVALID_MESSAGE_CHANNEL", client);

            respondToUnknownOrDisconnectedSession(request);
            connectionHandler.setContext(NO_REQUEST);
            return READ_CONTROL.close();
        }

        if (!(mc instanceof HTTPMessageChannel)) {
            LOG.warn("HTTP_SEND_WRONG_MESSAGE_CHANNEL", client, mc);
            return null;
        }
        final HTTPMessageChannel messageChannel = (HTTPMessageChannel) mc;

        // Acknowledge the request

        final ByteBuffer response = request.getEmptyResponse();
        // The size is read before the buffer is handed to writeResponse, so the statistic records
        // the full acknowledgement.
        final int responseSize = response.remaining();
        request.writeResponse(response);
        connectionHandler.setContext(NO_REQUEST);

        // Now that the request has been acknowledged, queue the message
        // body in a task to be processed by the message channel on the
        // client's inbound thread.
        final int sequence = parsingSequenceHeader(sequenceValue);
        // Keyed on the client's affinity key so that all of one client's sequenced messages are
        // processed on its inbound thread.
        inboundPool.execute(
            client.inboundThreadAffinityKey(),
            () -> {
                client.updateOutboundStatistics(responseSize);
                messageChannel.queueAndProcess(sequence, request, timeoutSupervisor);
            });

        // keep the connection open only if the request asked for keep-alive
        return request.isKeepAlive()
            ? READ_CONTROL.complete()
            : READ_CONTROL.close();
    }

    private static void respondToUnknownOrDisconnectedSession(InternalHTTPRequest request) throws IOException {
        final ByteBuffer response = request.getUnknownSessionResponse();
        request.writeResponse(response);
    }

    /**
     * Integer.parseInt accepts an optional sign, so "12" gives 12 and "-3" gives -3. "", "1.5" and
     * values beyond int range such as "2147483648" become ParseHTTPException.
     */
    private static int parsingSequenceHeader(String sequenceValue) throws ParseHTTPException {
        try {
            int sequence = Integer.parseInt(sequenceValue);
            return sequence;
        } catch (NumberFormatException ex) {
            throw new ParseHTTPException("Unable to get sequence number from request", ex);
        }
    }

}
