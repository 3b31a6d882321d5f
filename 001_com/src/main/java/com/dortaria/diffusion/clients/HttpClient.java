package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPConnectionDetails;
import com.dortaria.diffusion.http.HTTPDiffusionRequestProcessor;
import com.dortaria.diffusion.http.HTTPRequest;
import com.dortaria.diffusion.http.HTTPWebServerDetails;
import com.dortaria.diffusion.http.SequenceLock;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * HttpClient is the parent of all HTTP clients, be them broadcast or push based.
 * It extends from the original client implementation and implements a lot of the common
 * interface aspects specific to the Diffusion HTTP interface.
 */
public abstract class HttpClient extends ClientImpl {

    /**
     * Byte written between consecutive messages in a batched response.
     */
    public static final byte MESSAGE_SEPARATOR = 0x08;

    private HTTPRequest theRequest;
    private PoolBuffer theMessagesBuffer;
    private HTTPConnectionDetails theConnectionDetails;
    private HTTPWebServerDetails theWebServerDetails;

    private long theTransportTimeout;
    /**
     * Server-clock time of the latest poll, 0 until the first one. PollFutureTask compares against
     * it to detect a newer poll.
     */
    private long theLastPollRequest = 0;

    private ScheduledFuture<?> theFuture = null;
    private PollFutureTask thePollFutureTask;

    private SequenceLock theInboundLock;
    /**
     * When false, theInboundLock stays null and every lock, unlock and unlockAll call is skipped.
     */
    private boolean isSequenceLockRequired = false;

    public HttpClient(ClientAcceptor acceptor, HTTPConnectionDetails detail)
            throws DiffusionException {
        super(acceptor, detail.getClientType());

        theConnectionDetails = detail;

        // credentials and address
        setCredentials(detail.getCredentials());
        setRemoteAddress(detail.getRemoteIPAddress());


        // capabilities
        // assume no capabilities
        setCapabilities(ConnectionCapabilities.NO_CAPABILITIES);

        // topic(s)
        String topics = detail.getTopicValue();
        // A topic value of the literal text "null" is treated the same as no topic.
        if ("null".equals(topics)) {
            topics = null;
        }
        setInitialTopics(topics);

        // transport timeout
        theTransportTimeout = detail.getTransportTimeoutValue();

        // buffers for messages
        theMessagesBuffer = getOutputBufferForThread().createBuffer();

        theWebServerDetails = acceptor.getConnector().getWebServerDetails();


        // create poll future task on client side 
        thePollFutureTask = new PollFutureTask(this);

        // handle inbound message sequencing locking
        byte connectionType = detail.getClientType().getConnectionType();
        // Only connection types 50 and 51 have their inbound messages ordered by sequence number.
        if (connectionType == 50
                || connectionType == 51) {
            theInboundLock = new SequenceLock();
            isSequenceLockRequired = true;
        }

    }

    /**
     * Get the inbound lock
     * @param details
     * @return
     */
    public final boolean getInboundLock(HTTPConnectionDetails details) {

        // Returns true when processing may go ahead. On a bad sequence number or a lock timeout,
        // the client has already been closed and false is returned.
        if (isSequenceLockRequired) {
            try {
                return theInboundLock.lock(details.getSequenceNumber());
            } catch (DiffusionException ex) {
                getLogger().warning("Unable to get sequence number " + this, ex);
                close(ClientCloseReason.INVALID_INBOUND_MESSAGE);
                return false;
            } catch (TimeoutException ex) {
                getLogger().warning("Unable to process message in time for client " + this);
                close(ClientCloseReason.TIMEOUT);
                return false;
            }
        }

        return true;
    }

    /*
     * release inbound lock
     */
    public final void releaseInboundLock() {
        // Pairs with a successful getInboundLock; does nothing when sequencing is not required.
        if (isSequenceLockRequired) {
            theInboundLock.unlock();
        }
    }

    /**
     * return the message buffer
     */
    protected final ByteBuffer getMessagesBuffer() {
        return theMessagesBuffer.getByteBuffer();
    }

    /**
     * @param request - set the request
     */
    public final void setRequest(HTTPRequest request) {
        theRequest = request;
    }

    /**
     * @return - get the request object
     */
    protected final HTTPRequest getRequest() {
        return theRequest;
    }




    /**
     * Send message to client
     * 
     * @param message
     */
    @Override
    public final boolean sendMessage(Message message) throws MessageQueueLimitException {

        // Messages for a disconnected client are not queued and are reported as not sent.
        if (this.isConnected()) {

            LogWriter logger = getLogger();

            // null message indicates dud connection
            if (message == null) {
                // A null message returns false without touching the queue.
                logger.fine(this + " : Null Message");
                return false;
            }

            // log if debugging
            if (logger.isFinestLogging()) {
                logger.finest(this + ": send message : " + message);
            }

            try {
                // offer message to queue
                return getMessageQueue().offer(message);

            } catch (MessageQueueLimitException ex) {
                logger.fine("Message Queue Limit Reached for " + this + "  Last Poll Request : "
                        + Utils.formatTimeStamp(getLastPollRequest()));

                // Rethrown after logging the last poll time, so the caller decides how to handle a
                // full queue.
                throw ex;
            }

        }

        return false;
    }

    /**
     * @see ClientImpl#close(ClientCloseReason)
     */
    @Override
    public final synchronized boolean close(ClientCloseReason reason) {

        // Extra cleanup runs only when the superclass reports that this call did the close. A
        // repeated close does nothing and returns false.
        if (super.close(reason)) {

            // close request
            if (theRequest != null) {
                theRequest.close();
            }

            // unlock
            if (isSequenceLockRequired) {
                // Releases any threads waiting on a sequence number so they do not stay blocked on
                // a closed client.
                theInboundLock.unlockAll();
            }

            // diagnostics
            if (reason.isMessageQueueLimitReached()) {
                getLogger().fine(
                        "Last Poll request for client '" + getClientID() + "' : "
                                + Utils.formatTimeStamp(theLastPollRequest));
            }

            return true;
        }

        return false;
    }

    /**
     * Write response back (client thread)
     * 
     * @param buffer
     */
    protected final void sendBuffer(ByteBuffer buffer) {

        // Nothing is written once disconnected. Write failures go to handleException rather than
        // to the caller.
        if (this.isConnected()) {
            try {
                // set state to writing messages - request thread will otherwise (probably) reset state
                changeState(ClientState.WRITING_MESSAGES);
                theRequest.writeResponse(buffer);
            } catch (Exception ex) {
                handleException(ex);
            }
        }

    }

    /**
     * Reset timeout for request emplying Future timer
     */
    public final void setPollRequest() {

        // reset request
        theLastPollRequest = TimeService.getCurrentTimeMillis();

        // cancel local task
        if (theFuture != null) {
            // Cancel the pending timeout so that only the timer for the newest poll can fire.
            theFuture.cancel(true);
        }

        // new task per poll so an earlier task that is already running keeps its own poll time
        thePollFutureTask = new PollFutureTask(this);
        thePollFutureTask.setLastTimePolled(theLastPollRequest);

        // reschedule using background thread
        try {
            // Fires after getTransportTimeout() seconds, e.g. 90 seconds for a value of 90. If
            // scheduling fails, only a warning is logged and this poll has no timeout.
            theFuture =
                    ThreadService.scheduleBackgroundTask(
                            thePollFutureTask, getTransportTimeout(), TimeUnit.SECONDS);
        } catch (DiffusionException ex) {
            getLogger().warning(
                    "Unable to schedule poll timout, please increase background thread pool", ex);
        }

    }


    /**
     * @return the last time of a poll request relative to server clock
     */
    public final long getLastPollRequest() {
        return theLastPollRequest;
    }

    /**
     * @return the time in seconds of the transport timeout
     */
    public final long getTransportTimeout() {
        return theTransportTimeout;
    }


    /**
     * Can this messge type be written to this type of transport?
     * @param message
     * @throws MessageException
     */
    protected static void checkMessageCharset(MessageImpl message) throws MessageException {

        // Only data messages are checked; every other message passes.
        if (!message.isDataMessage()) {
            // can sent internal messages ok
            return;
        }

        // check the charset and type encoding for these messages
        DataMessageImpl dataMessage = (DataMessageImpl) message;
        // The charset must be exactly "UTF-8". Any other name, including "utf-8" in lower case or
        // null, is rejected.
        if (!"UTF-8".equals(dataMessage.getCharset())) {
            throw new MessageException("Can not write a " + dataMessage.getCharset()
                    + " encoded message to HTTP - must be UTF-8");
        }
    }

    /**
     * Set initial state of client
     */
    @Override
    protected final void setInitialState() {
        // this really should not be needed as HTTP clients are not supposed to use
        // the state for much, but for safey sake make sure it is correct
        changeState(ClientState.PROCESSING);
    }

    /**
     * @throws ConnectionException
     */
    @Override
    protected final void completeAccept() throws ConnectionException {
        // nothing to do
    }

    /**
     * @see ClientImpl#writeConnectResponse()
     */
    @Override
    protected final void writeConnectResponse() throws ConnectionException {
        // HTTP clients hand connect and reject responses to their connection details.
        theConnectionDetails.writeConnectedResponse(getClientID());
    }

    /**
     * @see ClientImpl#writeRejectResponse()
     */
    @Override
    protected final void writeRejectResponse() throws ConnectionException {
        theConnectionDetails.writeRejectedResponse();
    }

    protected final int getCompressionThreshold() {
        return theWebServerDetails.getCompressionThreshold();
    }

    /*
     * Send a message based on state if timed out
     */
    void sendTimeoutMessage() {

        try {
            // set state to writing messages - request thread will otherwise (probably) reset state
            changeState(ClientState.WRITING_MESSAGES);

            // write response back based on type
            ByteBuffer buffer = HTTPDiffusionRequestProcessor.NORMAL_RESPONSE.get();
            // The NORMAL_RESPONSE buffer may have been read by an earlier write. Rewind resets its
            // position to 0 and keeps its limit.
            buffer.rewind();
            theRequest.writeResponse(buffer);
            // Closing the request ends this poll after the timeout response.
            theRequest.close();

        } catch (Exception ex) {
            getLogger().finest("Unable to send timeout message to client " + this);
            // Any failure to write the timeout response closes the client as an IO exception.
            close(ClientCloseReason.IO_EXCEPTION);
        }

    }



    /*
     *
     * Task which will check to see if client timed out
     *
     */
    private class PollFutureTask implements RunnableTask {

        private final HttpClient theClient;
        /**
         * Poll time this task was scheduled for; set by setPollRequest before each scheduling.
         */
        private long theLastTimePolled;

        PollFutureTask(HttpClient client) {
            theClient = client;
        }

        void setLastTimePolled(long lastTimePolled) {
            theLastTimePolled = lastTimePolled;
        }

        @Override
        public void run() {

            // Synchronizes on the client, the same monitor as close(), so timeout handling and
            // close do not interleave.
            synchronized (theClient) {
                // A newer poll has changed the last poll time, so this run belongs to a superseded
                // poll.
                if (theClient.getLastPollRequest() != theLastTimePolled) {
                    // has been kept alive
                    return;
                }

                if (!theClient.isConnected()) {
                    // already dead
                    return;
                }

                // client has timed out - send the timeout response
                theClient.sendTimeoutMessage();
            }
        }
    }

}
