package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Abstract HTTP handler
 */
@Immutable
abstract class AbstractHTTPHandler
    implements HTTPHandler {
    /**
     * Logs under the HTTPHandler interface's name rather than this class's.
     */
    private static final Logger LOG =
        I18nLogger.getLogger(HTTPHandler.class);

    /**
     * Write the response preamble to a buffer
     *
     * @param buffer
     */
    static void writeResponsePreamble(ByteBuffer buffer) {
        // The preamble ends with CONTENT_LENGTH_BYTES, so callers must next write the length, then
        // CRLFCRLF, then a body of exactly that many bytes.
        buffer.put(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        buffer.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
        buffer.put(HTTPConstants.TEXT_PLAIN_CHARSET_CRLF_BYTES);
        buffer.put(ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
        buffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
    }

    /**
     * A constant buffer which represents a "Reject" response.
    */
    static final ConstantByteBufferSupplier POST_REJECT_RESPONSE_BASE64 =
        new ConstantByteBufferSupplier() {

            @Override
            protected ByteBuffer initialiseBuffer() {
                // Note, this allocates a bigger buffer than necessary.
                ByteBuffer buffer = ByteBuffer.allocate(200);
                writeResponsePreamble(buffer);
                // The length "8" must equal the byte count of the ASCII body written below; change
                // both together.
                buffer.put((byte) '8');
                buffer.put(ServerHTTPConstants.CRLFCRLF);
                buffer.put(CharsetUtils.stringToASCII("AAAAABw="));
                // Flipped so the constant is read from position 0 up to the last byte written.
                buffer.flip();
                return buffer;
            }
       };

    /**
     * Writes the base64 aborted response to the request.
     *
     * @param request
     */
    static void writeBase64AbortedResponse(InternalHTTPRequest request) {
        try {
            ByteBuffer responseByteBuffer = POST_REJECT_RESPONSE_BASE64.get();
            request.writeResponse(responseByteBuffer);
        } catch (IOException ex) {
            LOG.debug("Unable to write abort message to client", ex);
        }
    }

    /**
     * @param request
     * @return the session token from the request.
     * @throws ParseHTTPException if the request has no session identifier
     */
    protected static final SessionToken parseSessionToken(InternalHTTPRequest request)
        throws ParseHTTPException {
        // Reads the "c" header directly, not through a subclass's getValue. Here a missing value
        // is an error, whereas ReconnectionHandler treats a missing "c" as not a reconnection.
        String sessionIdentifier = request.getHeader("c");
        if (sessionIdentifier == null) {
            throw new ParseHTTPException("No session identifier in request: " + request);
        } else {
            return SessionTokenImpl.fromExternalString(sessionIdentifier);
        }
    }

    /**
     * @param connectionHandler
     * @param sessionToken
     * @return the client associated with given session token.
     */
    protected static final InternalClient getClient(HTTPConnectionHandler connectionHandler, SessionToken sessionToken) {
        return connectionHandler
            .getConnector()
            .getClientManager()
            .getClientSessions()
            .getInternalClientByToken(sessionToken);
    }

    /**
     * Parse the protocol from the string.
     *
     * @param value
     * @return the parsed protocol version
     * @throws ParseHTTPException
     */
    protected static final ProtocolVersion parseProtocol(String value)
        throws ParseHTTPException {
        // Only NumberFormatException becomes ParseHTTPException; anything else thrown by fromASCII
        // propagates unchanged.
        try {
            return ProtocolVersion.fromASCII(value);
        } catch (NumberFormatException e) {
            throw new ParseHTTPException("No protocol version", e);
        }
    }
}
