package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.Connector;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOServerTaskHandler;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.WebServer;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one server-side HTTP connection. It parses requests from the channel's input buffer and
 * passes complete ones to the configured web server. It closes any attached client when the
 * connection ends before the channel is marked ready for EOF.
 */
public final class HTTPConnectionHandler
    extends NIOServerTaskHandler
{

    /**
     * Diffusion logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPConnectionHandler.class);

    /**
     * Is this still a connecting connection?
     */
    private boolean thisIsConnecting = true;

    /**
     * The client that may be using this connection.
     */
    private ClientImpl theClient;

    /**
     * The web server that processes these requests.
     */
    private final WebServer theWebServer;

    /**
     * The current request being processed.
     */
    private HTTPRequestImpl theRequest;

    /**
     * The channel.
     */
    private final NIOBufferedChannel theChannel;

    /**
     * Is this a HTTP polling request connection.
     */
    private boolean isPollingRequestConnection;

    /**
     * Is this a HTTP sequenced request connection.
     */
    private boolean isSequencedRequestConnection;

    /**
     * Constructor.
     *
     * @param theConnector a reference to the Connector object to be used
     * @param theChannel the channel to the connecting host
     */
    public HTTPConnectionHandler(Connector theConnector,
                                 NIOBufferedChannel theChannel) {
        super(theConnector, theChannel);

        this.theClient = null;
        this.isPollingRequestConnection = false;
        this.isSequencedRequestConnection = false;

        this.theWebServer = WebServerManager.getWebServer(theConnector.getConfig().getWebServer());

        // The first request object is created now so the first bytes read are parsed into it.
        this.theRequest = new HTTPRequestImpl(theChannel, theWebServer);
        theChannel.setHTTPChannel();

        this.theChannel = theChannel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnecting() {
        return this.thisIsConnecting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NIOTaskControl handleInputBuffer(NIOBufferedChannel channel)
        throws MessageChannelException {
        ByteBuffer theInputBuffer = channel.getInputBuffer();

        // Recorded before parsing so that an incomplete request can be resumed by appending after
        // the bytes already received.
        int previousLimit = theInputBuffer.limit();

        try {
            // If we have a request that has not been parsed.
            if (!this.theRequest.parse()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Incomplete HTTP request - waiting for more. Processed Headers [{}]", this.theRequest.hasParsedHeaders());
                }
                // Either the request drops the buffered bytes, or the buffer is reopened for
                // appending. For example, with capacity 8192 and 300 bytes received, position
                // becomes 300 and limit 8192.
                if (this.theRequest.bufferNeedsClearing()) {
                    theInputBuffer.clear();
                } else {
                    theInputBuffer.position(previousLimit);
                    theInputBuffer.limit(theInputBuffer.capacity());
                }

                return new NIOTaskResume();
            }

            // Only a fully parsed request ends the connecting state reported by isConnecting.
            this.thisIsConnecting = false;

            // If we get a HTTP method that is not supported we can write an
            // error response.
            if (!this.theRequest.getMethod().isSupported()) {

                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_HTTP_METHOD_NOT_SUPPORTED"),
                             this.theRequest.getMethod(),
                             this.theRequest.getRemoteAddress(),
                             this.theRequest);
                }

                this.theRequest.writeNotImplementedResponse();

                return null;
            }

            // Cleared before processing. An EOF that arrives from now on is treated as unexpected
            // by handleEOF and taskClosed, unless the flag is set again.
            channel.setReadyForEOF(false);

            // Process the request.
            final NIOTaskControl taskControl = WebServerManager.processRequest(this, this.theRequest);

            // If the HTTP request has been processed asynchronously then a new
            // request must be created.
            if (taskControl != null) {
                // A non-null task control means the request carries on asynchronously. A new
                // request object keeps further input on this channel from being parsed into it.
                this.theRequest = new HTTPRequestImpl(channel, this.theWebServer);
            }

            return taskControl;
        } catch (Exception ex) {

            // Every exception is swallowed here and the method returns null. Only exceptions that
            // HTTPConstants does not accept are logged.
            if (!HTTPConstants.isAcceptableException(ex)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_HTTP_PROCESSING_ERROR"), this.theRequest.getRemoteAddress(), ex);
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEOF() {

        super.handleEOF();

        // An unexpected EOF closes the attached client with IO_EXCEPTION. With no client attached,
        // only the superclass handling runs.
        if (!theChannel.isReadyForEOF()) {

            // Unexpected TCP close
            if (theClient != null) {
                LOG.warn(I18nUtils.getText("COMMS_HTTP_BAD_TCP_CLOSE"), this);
                theClient.close(ClientCloseReason.IO_EXCEPTION, null);
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("'{}': Has encountered an expected EOF", this);
        }
    }

    /**
     * Set the client that is using this connection.
     *
     * @param theClient
     */
    public void setClient(ClientImpl theClient) {

        // Once set, the client is never cleared by this class, so a set client stays in place.
        if (theClient == null) {
            throw new NullPointerException("client is never null.");
        }

        this.theClient = theClient;
    }

    /**
     * Set sequenced request connection.
     */
    public void setSequencedRequestConnection() {

        // Sequenced and polling modes are exclusive; setting one clears the other.
        this.isSequencedRequestConnection = true;
        this.isPollingRequestConnection = false;
    }

    /**
     * Set this as a polling request connection.
     */
    public void setPollingRequestConnection() {

        this.isSequencedRequestConnection = false;
        this.isPollingRequestConnection = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void taskClosed(MessageChannelException ex) {

        super.taskClosed(ex);

        // Unlike handleEOF, this closes the client with CONNECTION_LOST and passes on the cause. A
        // null channel counts as an unexpected close.
        if ((theClient != null) && ((theChannel == null) || !theChannel.isReadyForEOF())) {
            // Unexpected TCP close
            LOG.warn(I18nUtils.getText("COMMS_HTTP_BAD_TCP_CLOSE"), this);
            theClient.close(ClientCloseReason.CONNECTION_LOST, ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        // Used as the argument of the close warnings, so it names the client and mode when there
        // is one.
        if (theClient != null) {
            return super.toString() + " [client: " + theClient.getClientID() + " polling: " +
                   this.isPollingRequestConnection + " sequenced: " + this.isSequencedRequestConnection + "]";
        } else {
            return super.toString() + " [client: none polling: " + this.isPollingRequestConnection + " sequenced: " +
                   this.isSequencedRequestConnection + "]";
        }
    }
}
