package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for HTTP polling message channels.
 *
 */
public abstract class HTTPMessageChannel extends MessageChannelImpl {

    /**
     * The channel stages a batch of client messages in a separate buffer, wraps it in one HTTP
     * response, and re-arms a poll deadline after each write. Inbound requests are reordered by
     * sequence number before parsing.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPMessageChannel.class);

    /**
     * The current HTTP request for this channel.
     */
    private HTTPRequestImpl theRequest;

    /**
     * The connection handler.
     */
    private volatile HTTPConnectionHandler theConnectionHandler;

    /**
     * The requests received but not yet processed as they have come out of sequence, keyed by sequence number
     */
    private HTTPMessageChannelRequestQueue theRequestQueue;

    /**
     * Guards inbound request processing.
     */
    private Object theInboundProcessingMutex = new Object();

    /**
     * Whether inbound requests are currently being processed.
     */
    private volatile boolean isInboundProcessing;

    /**
     * Poll deadline in epoch milliseconds. Zero means no deadline: checkConnection only acts when
     * this is above zero. It is zeroed while a poll request is held and re-armed after each write
     * or timeout response.
     */
    private long theNextExpectedPollRequest = 0;

    /** Number of milliseconds we're willing to be without a poll request, before closing the connection */
    private final static int POLL_TIMEOUT = 5000;

    /**
     * The time of the last activity (send of message or receive request).
     */
    private long theLastActivity;

    /**
     * A flag to say whether compression is supported or not
     */
    private final boolean isCompressionSupported;

    /**
     * The size of data, in bytes, from which a message should be compressed
     */
    private final int theCompressionThreshold;

    /**
     * Timeout for the transport
     */
    private final long theTransportTimeout;

    /**
     * Message parser for parsing messages from the client.
     */
    private HTTPMessageFromClientParser theMessageParser = new HTTPMessageFromClientParser();

    /**
     * Messages dequeued from the channel during transmission.
     */
    private final List<ChannelMessage> messagesDequeued = new ArrayList<ChannelMessage>();

    /**
     * Constructor.
     *
     * @param capabilities
     * @param connectionRequest
     */
    public HTTPMessageChannel(
            ConnectionCapabilities capabilities,
            ClientServiceConfig clientServiceConfig,
            HTTPRequestImpl connectionRequest,
            ThreadLocalBuffers outputBuffers) {
        super(capabilities, outputBuffers);
        this.theRequestQueue = new HTTPMessageChannelRequestQueue(this, clientServiceConfig.getMessageSequenceTimeout());
        this.theCompressionThreshold = clientServiceConfig.getCompressionThreshold();
        this.theTransportTimeout = ClientHTTPRequestHelper.getTransportTimeout(connectionRequest);
        theRequest = connectionRequest;
        isCompressionSupported = connectionRequest.supportsCompression();
        // The deadline is armed from construction. For example, a channel created at 1000 must
        // receive a poll before 6000 or checkConnection closes it.
        theNextExpectedPollRequest = System.currentTimeMillis() + POLL_TIMEOUT;
    }

    @Override
    public final NIOBufferedChannel getChannel() {
        // The volatile field is read once, so the null check and the call use the same handler.
        final HTTPConnectionHandler connectionHandler = theConnectionHandler;
        if (connectionHandler != null) {
            return connectionHandler.getChannel();
        }
        return null;
    }

    /**
     * Allow access to the current HTTP request.
     *
     * @return The current {@link HTTPRequestImpl} for this {@link HTTPMessageChannel}.
     */
    public final HTTPRequestImpl getRequest() {
        return theRequest;
    }

    /**
     * Is the message channel used for secure connections?
     */
    @Override
    public final boolean isSecure() {
        return theRequest.isSecure();
    }

    /**
     * Actually sends the message to the client.
     *
     * @param feeder a {@link MessageChannelFeeder} that will supply the messages in sequence
     * @return a MessageChannelSendResult giving information about how sending went
     */
    @Override
    protected final synchronized MessageChannelSendResult doSendMessages(final MessageChannelFeeder feeder) {
        changeState(MessageChannelState.BUSY);
        try {

            ByteBuffer outputBuffer = getOutputBuffer();
            outputBuffer.clear();

            // The batch is staged here and then copied into outputBuffer behind the HTTP headers,
            // so the two must not share storage.
            final ByteBuffer messagesBuffer = ByteBuffer.allocate(outputBuffer.capacity());

            boolean abort = false;
            boolean first = true;
            boolean hasMore = false;

            writeBufferPreamble(messagesBuffer);

            // theMessageBeingSent is cleared in the finally block, so it refers to a message only
            // while a send is in progress.
            while ((theMessageBeingSent = (MessageImpl) feeder.pollNextMessage()) != null) {
                checkMessageCharset(theMessageBeingSent);

                final ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(getCapabilities());

                // The first message meets an empty buffer, so if it does not fit now it never
                // will. A later message that does not fit goes back to the feeder, and hasMore
                // tells the caller to send again.
                if (messageSpace(messageBuffer) > messagesBuffer.remaining()) {
                    if (first) {
                        // first message was too large - can't send ever
                        throw new MessageChannelException("Message of size " + theMessageBeingSent.size()
                            + " too large for output buffer " + outputBuffer,
                            MessageChannelClosedReason.WRITE_ERROR);
                    }
                    hasMore = true;
                    feeder.requeueMessage(theMessageBeingSent);
                    break;
                }
                // A message the feeder declines is skipped, leaves first unchanged, and is still
                // checked for abort below.
                final boolean write = feeder.prepareToWrite(theMessageBeingSent);
                if (write) {
                    messagesDequeued.add(theMessageBeingSent);
                    writeMessageToBuffer(messageBuffer, messagesBuffer, first);
                    first = false;
                }
                // An abort notification ends the batch, so nothing after it goes out in this
                // response.
                if (theMessageBeingSent.isAbortNotification()) {
                    abort = true;
                    break;
                }
            }

            // Reached when the feeder was empty or declined every message. No response is written,
            // but writeBufferComplete still re-arms the poll deadline and resumes selection.
            if (first) {
                // nothing written!?
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Nothing to write");
                }
                writeBufferComplete(0, false);
                return NO_MESSAGES_SENT;
            }

            writeBufferPostamble(messagesBuffer);

            // all messages written to buffer, so we format them up
            formatForHTTP(messagesBuffer, outputBuffer);
            writeHttpPostamble(outputBuffer);

            // we've just written something to an HTTP client - treat this as activity
            setLastActivity();
            // writeBuffer receives the shared messagesDequeued list. It is emptied in the finally
            // block, so it must not be kept past this call.
            final MessageChannelSendResult result = writeBuffer(outputBuffer, feeder, messagesDequeued, abort, hasMore);
            return result;
        } catch (Throwable ex) {
            // Every failure, including the oversized-first-message exception, becomes a failed
            // send result rather than propagating.
            return sendFailedResult(ex, feeder);
        } finally {
            messagesDequeued.clear();
            theMessageBeingSent = null;
        }
    }

    /**
     * Hook for subclasses to append bytes after the HTTP response. It runs after formatForHTTP has
     * flipped outputBuffer.
     */
    protected void writeHttpPostamble(ByteBuffer outputBuffer) {
        // do nothing
    }



    /**
     * Called once a buffer has been written; unless aborted, re-arms the poll timeout and resumes selection.
     */
    @Override
    public void writeBufferComplete(final int bytesWritten, final boolean abort) {
        super.writeBufferComplete(bytesWritten , abort);
        getChannel().setReadyForEOF(true);
        // After an abort the poll deadline stays as it was and selection is not resumed.
        if (!abort) {
            theNextExpectedPollRequest = System.currentTimeMillis() + POLL_TIMEOUT;
            // try and process some more requests, if there are any
            theConnectionHandler.getTask().resumeSelection();
        }
    }

    /**
     * Formats a mesage into a buffer for sending out on this channel.
     *
     * @param messagesBuffer
     * @param outputBuffer
     * @throws IOException
     */
    protected void formatForHTTP(ByteBuffer messagesBuffer, ByteBuffer outputBuffer) throws IOException {

        // After the flip, limit equals the batch size, preamble and postamble included, which the
        // compression test below relies on.
        messagesBuffer.flip();

        // store up the body in the response and populate the buffer
        HTTPResponse response = new HTTPResponse();

        response.setMimeType(getMimeType());
        response.setNoCache();

        // The threshold is inclusive. With a threshold of 512, a 512-byte body is compressed and a
        // 511-byte one is not.
        if (isCompressionSupported()
            && messagesBuffer.limit() >= theCompressionThreshold) {
            response.setCompressionEnabled(true);
        }

        // The origin is echoed back only when the current request carried one.
        if (getRequest().getHeader("origin") != null) {
            response.setCorsResponseOrigin(getRequest().getHeader("origin"));
        }

        response.setBody(messagesBuffer);

        response.populateResponseBuffer(outputBuffer);
        // Flipped so outputBuffer is ready to be drained to the channel.
        outputBuffer.flip();
    }

    /**
     * By default, return "text/plain; charset=UTF-8".
     *
     * @return
     */
    protected String getMimeType() {
        return "text/plain; charset=UTF-8";
    }


    /**
     * Free resources associated with this connection.
     */
    @Override
    protected void doClose() {
        // The task is closed before the channel. Both steps tolerate a missing handler.
        if (theConnectionHandler != null && theConnectionHandler.getTask() != null) {
            theConnectionHandler.getTask().close();
        }
        final NIOBufferedChannel channel = getChannel();
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Sets the HTTP connection handler for this type of message channel.
     * Also sets the last activity time
     *
     * @param connectionHandler
     * @param request
     */
    public synchronized void setLastPollRequest(final HTTPConnectionHandler connectionHandler,
        final HTTPRequestImpl request) {
        // A held poll request is the vehicle for the next response, so no poll deadline applies
        // until a write completes.
        this.theConnectionHandler = connectionHandler;
        theNextExpectedPollRequest = 0L;
        setLastActivity(); //This poll is happening nowish
        // Later responses and timeout messages go to this newest request. The method is
        // synchronized with doSendMessages, so the request is never swapped during a send.
        this.theRequest = request;
        changeState(MessageChannelState.IDLE);
    }

    /**
     * Update the time of the last activity.
     */
    protected final void setLastActivity() {
        theLastActivity = System.currentTimeMillis();
    }

    /**
     * Adds the request into the queue for processing after removing from input buffer.
     *
     * @param aRequest
     * @throws MessageChannelException if the messages cannot be processed
     */
    public final void queueRequest(final HTTPRequestImpl aRequest) throws MessageChannelException {
        this.theRequestQueue.offer(aRequest);
    }

    /**
     * Process the inbound queue of messages.
     *
     * @throws com.dortaria.diffusion.DiffusionException
     *
     */
    public void processRequests() throws DiffusionException {

        // We don't guarantee that off will return a batch in order, so need to synchronize
        if (!isInboundProcessing) {
            // Only one thread drains the queue at a time. A caller that finds draining in progress
            // returns at once without waiting.
            synchronized (theInboundProcessingMutex) {
                if (!isInboundProcessing) {
                    isInboundProcessing = true;
                    try {
						while (theRequestQueue.hasRequests()) {
                            HTTPRequestImpl nextRequest = theRequestQueue.poll();

                            // Null means the next sequence number is missing. The queue has then
                            // started its gap timer, and draining resumes on a later call.
                            if (nextRequest == null) {
                                //Looks like we don't have a new request yet so we have nothing to process
                                return;
                            }

                            processRequest(nextRequest);
                        }
                    } finally {
                        // Reset on every exit, including the early return and parse failures, so
                        // draining is never left locked.
                        isInboundProcessing = false;
                    }
                }
            }
        }
    }

    private void processRequest(HTTPRequestImpl aRequest) throws DiffusionException {
        try {
            List<ChannelMessage> messages = theMessageParser.parseMessages(aRequest);
            for (ChannelMessage message : messages) {
                notifyMessageRecieved(message);
            }
        } catch (DiffusionException de) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error processing HTTPRequest from '{}' : {}", aRequest.getRemoteAddress(), aRequest, de);
            }
            // Rethrown after logging. Messages parsed before the failure have already been
            // delivered.
            throw de;
        }

    }

    /**
     * Returns true if the compression is supported for this request.
     *
     * @return
     */
    protected boolean isCompressionSupported() {
        return isCompressionSupported;
    }

    /**
     * Check that the outbound message's charset is the default (UTF-8) as HTTP does not send charset with each
     * message.
     *
     * @param messageToWrite
     * @throws MessageException
     */
    public static void checkMessageCharset(final MessageImpl messageToWrite)
        throws MessageException {
        // Only data messages carry a charset. All others pass unchecked.
        if (!messageToWrite.isDataMessage()) {
            return;
        }

        final DataMessageImpl dataMessage = (DataMessageImpl) messageToWrite;
        // A null charset also fails this check.
        if (!"UTF-8".equals(dataMessage.getCharset())) {
            throw new MessageException("Can not write a " + dataMessage.getCharset() + " encoded "
                + "message to HTTP - must be UTF-8");
        }
    }

    /**
     * Checks the connection, closing it if no poll request has arrived in time.
     *
     * If we are transport timed out we send a timeout message.
     *
     * @return True if the connection was closed or a timeout message was attempted.
     */
    @Override
    public final synchronized boolean checkConnection() {

        if (!isClosed()) {
            // A zero deadline never fires. With a deadline of 6000, a check at 6001 closes the
            // channel as unresponsive.
            if (theNextExpectedPollRequest > 0 && System.currentTimeMillis() > theNextExpectedPollRequest) {
                LOG.warn(I18nUtils.getText("COMMS_HTTP_NO_POLL_IN_TIMEOUT"), this);
                close(MessageChannelClosedReason.CONNECTION_UNRESPONSIVE, null);
                return true;
            }

            //No message for a while
            final long lastActivity = theLastActivity;
            // With last activity at 10000 and a transport timeout of 30000, the first check after
            // 40000 sends a timeout message. The method returns true even if no timeout message
            // could be built.
            if (lastActivity + theTransportTimeout < System.currentTimeMillis()) {
                sendTimeoutMessage();
                return true;
            }
        }
        return false;
    }

    /**
     * Send a timeout message, closing the channel if it cannot be sent.
     */
    private synchronized void sendTimeoutMessage() {
        try {
            // With no current request there is nothing to answer, so the channel is closed as
            // lost.
            if (theRequest == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Unable to send timeout message as the last request is '{}' null", this);
                }
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
                return;
            }

            if (theRequest.isChannelClosed()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Unable to send timeout message as the last request is '{}' closed", this);
                }
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
                return;
            }

            final ByteBuffer timeoutBuffer = getTimeoutBuffer();
            // A null buffer means there is no timeout message. The channel is left open and
            // unchanged.
            if (timeoutBuffer == null) {
                return;
            }

            changeState(MessageChannelState.BUSY);
            theRequest.writeResponse(getTimeoutBuffer());
            // After the timeout response, the client must poll again within POLL_TIMEOUT.
            theNextExpectedPollRequest = System.currentTimeMillis() + POLL_TIMEOUT;
            setLastActivity();
        } catch (Throwable ex) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Unable to send timeout message {}", this, ex);
            }
            // Any failure while writing the timeout closes the channel as lost.
            close(MessageChannelClosedReason.CONNECTION_LOST, null);
        }
    }

    /**
     * Generate a timeout message.
     *
     * @return
     * @throws IOException
     */
    public abstract ByteBuffer getTimeoutBuffer() throws IOException;

    /**
     * Sends a connection response.
     * @param reconnected whether this is a reconnection
     * @param data response data
     */
    public final void writeConnectedResponse(boolean reconnected, final String... data)
        throws ConnectionException {
        // BUSY is set before the write and is not reset here on failure.
        changeState(MessageChannelState.BUSY);
        try {
            innerWriteConnectedResponse(reconnected, data);
        } catch (ConnectionException ex) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Failed to send connection response {}", this, ex);
            }
            throw ex;
        }
    }

    protected abstract void innerWriteConnectedResponse(boolean reconnected, final String... data)
        throws ConnectionException;

    /**
     * Returns the appropriate response for "REJECTED" connection attempts.
     */
    public abstract void writeConnectFailedResponse(final byte reason)
        throws ConnectionException;


}
