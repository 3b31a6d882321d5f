/*
 * Handles the first reads on a TCP connection that looks like HTTP. discriminate checks the first
 * byte and, when the connector has a web server, switches reading to a new instance of this
 * handler. handleInput then parses each complete request in the buffer and passes it to the web
 * server, which may call setContext and setClientForPollingConnection while processing it. Those
 * two volatile fields decide isConnectionHandler, whether handleEOF forwards the EOF to a polling
 * session, and what toString shows.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.HTTPRequestParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;
import com.dortaria.diffusion.webserver.WebServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The initial handler for an TCP HTTP connection.
 *
 */
@ThreadSafe
public final class HTTPConnectionHandlerImpl
        extends AbstractConnectionHandler
        implements HTTPConnectionHandler {

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(HTTPConnectionHandlerImpl.class);

    private static final ConstantByteBufferSupplier HTTP_413_RESPONSE =
        new ConstantByteBufferSupplier() {
            @Override
            protected ByteBuffer initialiseBuffer() {
                // The 100 bytes must hold the status line, CRLF, the expose-headers line and the
                // final blank CRLF; flip readies the buffer for reading from position zero.
                ByteBuffer buffer = ByteBuffer.allocate(100);
                buffer.put(CharsetUtils.stringToASCII("HTTP/1.1 413 Request Entity Too Large"));
                buffer.put(HTTPConstants.CRLF);
                buffer.put(ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
                buffer.put(HTTPConstants.CRLF);
                buffer.flip();
                return buffer;
            }
        };


    /**
     * Discriminator to allow the {@link MasterReadHandler} to correctly
     * recognise incoming HTTP connections.
     */
    public static ReadControlSource.ReadControl discriminate(Connector connector, NetworkChannel channel, ByteBuffer buffer)
        throws IOException {

        // The absolute get reads the first byte without moving the position, so the new handler
        // still sees the whole request. Only the first letter is checked, so 'P' also matches PUT,
        // and any other first byte returns null rather than a close.
        switch (buffer.get(buffer.position())) {
        case 'G': // GET
        case 'P': // POST
        case 'D': // DELETE
        case 'H': // HEAD
        case 'O': // OPTIONS
            // A connector with no web server cannot serve HTTP, so the connection is closed after
            // a warning.
            if (connector.getWebServer() == null) {
                LOG.warn("COMMS_CONNECTOR_DOES_NOT_SUPPORT_HTTP", connector);
                return ReadControlSource.READ_CONTROL.close();
            }
            return ReadControlSource.READ_CONTROL.switchHandler(new HTTPConnectionHandlerImpl(connector, channel));
        }
        return null;
    }

    /** If one of the websockets events has called setContext, this will be one of those */
    private volatile HandlerContext context = HandlerContext.NO_REQUEST;
    /** The session associated with a polling connection, if any */
    private volatile HTTPConnectionSession associatedClient = null;

    /**
     * Constructor.
     *
     * @param connector creating the handler - must have a web server
     * @param channel our TCP channel
     */
    public HTTPConnectionHandlerImpl(Connector connector, NetworkChannel channel) {
        super(connector, channel);
    }

    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        Connector connector = getConnector();
        WebServer webServer = connector.getWebServer();
        ReadControlSource.ReadControl result = ReadControlSource.READ_CONTROL.complete();
        // Loops while bytes remain and the previous request completed, so several requests that
        // arrived in one buffer are each handled in turn; any other result from the web server
        // ends the loop and is returned.
        while (buffer.hasRemaining() && result == ReadControlSource.READ_CONTROL.complete()) {
            HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
            // A null result means the header block has not fully arrived; the handler reports a
            // partial read and waits for more data.
            if (headers == null) {
                return incomplete();
            }
            InternalHTTPRequest request;
            long writeTimeout = connector.getTimeoutsConfig().getWriteTimeout();
            try {
                // The size limit is passed as a method reference so the parser reads the web
                // server's limit itself; a null request means the body has not all arrived yet.
                request = HTTPRequestParser.parseHTTPRequest(
                    getChannel(),
                    webServer::getMaxInboundRequestSize,
                    headers,
                    buffer,
                    writeTimeout);
                if (request == null) {
                    return incomplete();
                }
            }
            catch (MaxMessageSizeException ex) {
                // An over-size request gets a 413 reply, the web server closes the client session
                // found from the headers, and the connection is closed.
                getChannel().write(HTTP_413_RESPONSE.get(), writeTimeout);
                webServer.closeClientSessionOnMaxRequestSize(connector.getClientManager(), headers);
                return ReadControlSource.READ_CONTROL.close();
            }
            if (!request.getMethod().isSupported()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        "COMMS_HTTP_METHOD_NOT_SUPPORTED",
                        new Object[] {request.getMethod(), request.getRemoteAddress(), request});
                }
                // An unsupported method gets the request's not-implemented reply, the context is
                // reset to NO_REQUEST, and the connection is closed.
                request.writeResponse(request.getNotImplementedResponse());
                setContext(HandlerContext.NO_REQUEST);
                return ReadControlSource.READ_CONTROL.close();
            }

            // Resets the context and polling session before dispatch so nothing from the previous
            // request on this connection carries over; the web server may set both again while
            // processing.
            setContext(HandlerContext.UNKNOWN_REQUEST);
            setClientForPollingConnection(null);
            result = webServer.processRequest(
                this,
                request,
                buffer);
        }
        return result;
    }

    private ReadControlSource.ReadControl incomplete() {
        // PARTIAL_REQUEST makes toString show that the handler is waiting for the rest of a
        // request.
        setContext(HandlerContext.PARTIAL_REQUEST);
        LOG.trace("Incomplete HTTP request - waiting for more.");
        return ReadControlSource.READ_CONTROL.partial();
    }

    @Override
    public boolean isConnectionHandler() {
        // Only connection and WebSocket requests count, and the superclass must also agree.
        return (
            context == HandlerContext.CONNECTION_REQUEST
            || context == HandlerContext.WS_CONNECTION
        ) && super.isConnectionHandler();
    }


    @Override
    @InboundThreadOnly
    public void handleEOF() {
        // Read once into a local because another request may reset the volatile field; only a
        // polling connection has a session to tell about the EOF.
        HTTPConnectionSession client = this.associatedClient;
        if (client != null) {
            client.httpReadEOF(getChannel());
        }
    }

    /**
     * @see AbstractConnectionHandler#shouldLogError(IOException, InetSocketAddress)
     */
    @Override
    protected boolean shouldLogError(IOException cause, InetSocketAddress remoteAddress) {
        // Closes that Exceptions.isAcceptableClose accepts are not logged as errors.
        return !Exceptions.isAcceptableClose(cause);
    }

    @Override
    public void setContext(HandlerContext context) {
        this.context = context;
    }

    @Override
    public void setClientForPollingConnection(HTTPConnectionSession client) {
        associatedClient = client;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        String contextString;
        // Contexts whose text has no placeholder are used as they are; the rest are formatted with
        // the session's client ID, or "none" when no session is set.
        switch (context) {
        case VIRTUAL_HOST_REQUEST:
        case HTTP_SERVICE_REQUEST:
        case PARTIAL_REQUEST:
        case WS_CONNECTION:
        case NO_REQUEST:
            contextString = context.formatString();
            break;
        case POLL_REQUEST:
        case SEQUENCED_REQUEST:
        case CONNECTION_REQUEST:
        default:
            {
                String clientString;
                HTTPConnectionSession client = associatedClient;
                if (client == null) {
                    clientString = "none";
                }
                else {
                    clientString = client.getClientID();
                }
                // Of the three contexts here, only POLL_REQUEST has a %s, so for the sequenced and
                // connection contexts the client ID is dropped.
                contextString =  String.format(context.formatString(), clientString);
            }
            break;
        }
        return super.toString() + "[" + contextString + "]";
    }
}
