package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.exceptions.CustomCloseLogging;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.ThreadPoolStoppedException;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link OutboundConnection}.
 */
@ThreadSafe
/*package*/ final class OutboundConnectionImpl implements OutboundConnection {

    private static final Logger LOG = I18nLogger.getLogger(OutboundConnectionImpl.class);

    private final OutboundConnectionFactoryParameters factoryParameters;
    private final OutboundConnectionParameters connectionParameters;
    private final ReconnectionParameters reconnectionParameters;
    private final FlowControl flowControl;
    private final PendingOperations pendingOperations;

    private final OutboundMultiplexerClient multiplexerClient;
    private final MessageChannelListenerImpl messageListener;

    @GuardedBy("this")
    private MessageChannel messageChannel;
    @GuardedBy("this")
    private State state = State.CONNECTING;

    private volatile ConnectionResponse lastResponse;

    /**
     * Counts the messages received from the server in this session. It is sent in reconnection
     * requests and reset to 0 when the server reports message loss.
     */
    private volatile int lastServerSequence = 0;

    /**
     * The updater lets the volatile int be written with lazySet and set without a separate
     * AtomicInteger.
     */
    private static final AtomicIntegerFieldUpdater<OutboundConnectionImpl> LAST_SERVER_SEQUENCE =
        AtomicIntegerFieldUpdater.newUpdater(OutboundConnectionImpl.class, "lastServerSequence");

    /**
     * Constructor.
     *
     * @param multiplexer       the {@link Multiplexer}
     * @param messageQueue      the message queue
     * @param flowControl       the flow control
     * @param pendingOperations the pending operations
     * @param factoryParameters the connection factory parameters
     * @param connectionParameters the connection parameters
     * @param reconnectionParameters the reconnection parameters
     * @param connectionResponse the connection response
     * @param recoveryBufferSize the size of message recovery buffer
     * @param inboundThreadKey the inbound thread key
     */
    /*package*/ OutboundConnectionImpl(
        Multiplexer multiplexer,
        OutboundMessageQueue messageQueue,
        FlowControl flowControl,
        PendingOperations pendingOperations,
        OutboundConnectionFactoryParameters factoryParameters,
        OutboundConnectionParameters connectionParameters,
        ReconnectionParameters reconnectionParameters,
        ConnectionResponse connectionResponse,
        int recoveryBufferSize,
        Object inboundThreadKey) {
        this.factoryParameters = factoryParameters;
        this.reconnectionParameters = reconnectionParameters;
        this.connectionParameters = connectionParameters;

        messageListener = new MessageChannelListenerImpl(inboundThreadKey);
        multiplexerClient =
            new OutboundMultiplexerClient(
                multiplexer,
                new MultiplexerCallbacksImpl(),
                messageQueue,
                recoveryBufferSize);
        this.pendingOperations = pendingOperations;
        this.flowControl = flowControl;
        this.lastResponse = connectionResponse;
    }

    @Override
    public ConnectionResponse getResponse() {
        return lastResponse;
    }

    @Override
    public void close() {
        final boolean connected;
        final MessageChannel channel;
        synchronized (this) {
            //noinspection ObjectEquality
            connected = (state == State.CONNECTED);
            // The call returns without action from CLOSING or CLOSED, so repeated calls do
            // nothing. FAILED and CONNECTING may still move to CLOSING.
            if (!changeState(State.CLOSING)) {
                return;
            }
            channel = messageChannel;
        }
        flowControl.logControl().stop();
        try {
            if (connected) {
                gracefulShutdown(channel);
            } else {
                if (channel != null) {
                    // We have a message channel and we are not connected, so initiate close
                    channel.requestLocalClose();
                } else {
                    // We failed to connect
                    multiplexerClient.unregister();
                }
            }
        } finally {
            // CLOSED is set and onClosed is called even when gracefulShutdown throws
            // DiffusionInterruptedException.
            changeState(State.CLOSED);
            connectionParameters.getConnectionCallbacks().onClosed();
        }
    }

    /**
     * Begin graceful shutdown of the Diffusion connection, discarding any
     * queued messages and sending a close request to the server.
     */
    private void gracefulShutdown(MessageChannel channel) {
        // Stop processing other messages
        multiplexerClient.enqueueEvent(new DropQueueAndSendClose());

        // On interrupt the channel is closed at once and the interrupt is rethrown unchecked. The
        // finally block in close() still reports the close.
        try {
            // Wait for a period for the server to close down cleanly
            if (!awaitTransitionFromClosing(factoryParameters.getServerCloseGracePeriod())) {
                // If we didn't close cleanly, force shutdown of the socket
                channel.requestLocalClose();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting, so close the channel immediately
            channel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Waits for the state of the session to transition away from CLOSING.  This method should only be used when the
     * Diffusion session has requested close (see {@link #gracefulShutdown(MessageChannel)}).
     *
     * @param timeoutMillis the timeout in milliseconds
     * @return true if the state left CLOSING before the timeout expired
     * @throws InterruptedException if interrupted while waiting
     */
    private boolean awaitTransitionFromClosing(
        int timeoutMillis
        ) throws InterruptedException {

        // The remaining time is recomputed after each wake, because wait can return early. For
        // example, a 5000 ms timeout woken after 1200 ms waits again for 3800 ms. The waiter is
        // woken by notifyAll in abort and dispatchCloseComplete.
        long start = SystemTime.currentTimeMillis();
        long now = start;
        synchronized (this) {
            while (state == State.CLOSING) {
                long remaining = timeoutMillis - (now - start);
                if (remaining <= 0) {
                    return false;
                }
                wait(remaining);
                now = SystemTime.currentTimeMillis();
            }
            return true;
        }
    }

    @Override
    public void abort() {
        // This is false when already CLOSING or CLOSED. The cleanup still runs, but onClosed is
        // not called a second time.
        boolean changedState = changeState(State.CLOSING);

        multiplexerClient.closeMessageChannelAndUnregister(() -> {
            executeInInboundThread(() -> {
                // The cleanup runs under the listener's inbound affinity key, so it is dispatched
                // with the same key as message delivery.
                synchronized (this) {
                    messageChannel = null;
                    changeState(State.CLOSED);
                    notifyAll();
                }

                if (changedState) {
                    connectionParameters.getConnectionCallbacks().onClosed();
                }
                LOG.debug("{} closed", this);
            });
        });

    }

    /**
     * Executes the action in the inbound thread handling state changes.
     *
     * @param action the action to execute
     */
    private void executeInInboundThread(Runnable action) {
        try {
            factoryParameters
                .getInboundThreadPool()
                .execute(messageListener.inboundThreadKey, action::run);
        }
        catch (ThreadPoolStoppedException e) {
            // When the pool has stopped, the task is dropped: the state does not become CLOSED
            // here, and onClosed is not called from this path.
            LOG.debug("{}: inbound thread pool stopped, dropping close-completion task", this, e);
        }
    }

    @Override
    public void closeConnection(MessageChannelClosedReason reason, Throwable cause) {
        synchronized (this) {
            if (messageChannel != null) {
                messageChannel.close(reason, cause);
            }
        }
    }

    private void dispatchCloseComplete(MessageChannelClosedReason reason, Throwable cause) {
        LOG.trace("dispatchCloseComplete {}", reason, cause);
        executeInInboundThread(() -> {
            // Queue-limit and message-loss closures bypass onLost. The state becomes FAILED and
            // the channel null, so close() moves FAILED to CLOSING and unregisters the multiplexer
            // client instead of closing a channel.
            if (reason != MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED
                && reason != MessageChannelClosedReason.MESSAGES_LOST) {
                boolean lost;
                MessageChannel channel;
                State oldState;
                synchronized (this) {
                    oldState = state;
                    // This is true only from CONNECTING or CONNECTED. From CLOSING or CLOSED the
                    // loss is not reported, the client is unregistered here instead and CLOSING
                    // moves to CLOSED.
                    lost = changeState(State.FAILED);
                    notifyAll();
                    channel = messageChannel;
                    messageChannel = null;
                    if (!lost) {
                        changeState(State.CLOSED);
                        multiplexerClient.unregister();
                    }
                }

                if (lost) {
                    logClose(channel, reason, cause, oldState == State.CLOSING);
                    // Notify listeners
                    if (reason == MessageChannelClosedReason.MESSAGE_TOO_LARGE) {
                        connectionParameters.getConnectionCallbacks().onMaximumMessageSizeExceeded();
                    }
                    else {
                        connectionParameters.getConnectionCallbacks().onLost(1);
                    }
                }
            }
            else {
                synchronized (this) {
                    changeState(State.FAILED);
                    messageChannel = null;
                }
                close();
            }
        });
    }

    @Override
    public void sendMessage(final Message message) {
        // Apply flow control before queueing the message
        flowControl.apply();

        // Send message to server in the multiplexer thread
        multiplexerClient.enqueueEvent(new SendMessage(message));
    }

    @Override
    public void reconnect(Consumer<ConnectionResponse> onConnection) throws IOException {
        // A null reconnection parameters object means this connection cannot reconnect.
        if (reconnectionParameters == null) {
            throw new UnsupportedOperationException("Reconnection not supported: " + this);
        }

        synchronized (this) {
            // Only FAILED may move to CONNECTING, so reconnect is refused while connecting,
            // connected or closing.
            if (!changeState(State.CONNECTING)) {
                throw new IllegalStateException("Not disconnected: " + this);
            }
        }

        // Deduce sequence from multiplexer state - only safe to do during disconnection indicated by
        // State#CONNECTING but before we have completed connection
        int availableClientSequence = multiplexerClient.getAvailableSequence();

        ReconnectionRequest request = new ReconnectionRequest(
            lastResponse.getProtocolVersion(),
            reconnectionParameters.getConnectionType(),
            reconnectionParameters.getCapabilities(),
            lastResponse.getSessionToken(),
            availableClientSequence,
            lastServerSequence,
            lastResponse.getSessionCookie());

        // Pick network context for this attempt
        NetworkContext networkContext = factoryParameters.getNetworkContexts().next();
        ConnectionHandshakeResult handshakeResult;
        try {
            handshakeResult =
                factoryParameters.getCascadeDriver().reconnect(
                    reconnectionParameters.getServerDetails(),
                    networkContext,
                    request,
                    reconnectionParameters.getEventListener(),
                    factoryParameters.getMaximumMessageSize());
        }
        catch (IOException e) {
            // CONNECTING may go back to FAILED, which leaves the connection eligible for another
            // reconnect attempt.
            changeState(State.FAILED);
            throw e;
        }

        // Keep the previous session cookie when the response does not include one
        String previousCookie = lastResponse.getSessionCookie();
        // A response without a cookie keeps the previous one, so later reconnection requests still
        // carry it.
        if (handshakeResult.getConnectionResponse().getSessionCookie() == null && previousCookie != null) {
            handshakeResult = handshakeResult.withConnectionResponse(
                handshakeResult.getConnectionResponse().withSessionCookie(previousCookie));
        }

        ConnectionResponse response = handshakeResult.getConnectionResponse();
        // After message loss, both the server sequence count and the client sequence start again.
        if (response.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
            LOG.warn("COMMS_CONNECTION_RECONNECTED_WITH_MESSAGE_LOSS", this);

            // Reset received server message sequence
            LAST_SERVER_SEQUENCE.set(this, 0);
            multiplexerClient.resetClientSequence();
        }
        else {
            // One less than the server's recovery sequence is passed; for example, 101 gives 100.
            multiplexerClient.recoverMessages(response.getRecoverySequence() - 1);
            LOG.info("COMMS_CONNECTION_RECONNECTED_WITH_MESSAGE_RECOVERY", this);
        }

        // This is set before completeConnection, so toString and any later reconnect use the new
        // token and cookie.
        this.lastResponse = response;

        completeConnection(request, handshakeResult, networkContext, onConnection);
    }

    MessageChannel getMessageChannel() {
        synchronized (this) {
            return messageChannel;
        }
    }

    void completeConnection(ConnectOrReconnectRequest connectionRequest, ConnectionHandshakeResult handshakeResult, NetworkContext networkContext, Consumer<ConnectionResponse> onConnection) {
        // Create the message channel and register the multiplexer
        // @formatter:off
        MessageChannel newMessageChannel =
            handshakeResult.getMessageChannelFactory().create(
                handshakeResult.getConnectionResponse(),
                handshakeResult.getChannel(),
                handshakeResult.getServerDetails(),
                connectionRequest.getConnectionType(),
                connectionRequest.getCapabilities(),
                multiplexerClient,
                messageListener,
                factoryParameters.getMaximumMessageSize());
        // @formatter:on

        final boolean connected;
        synchronized (this) {
            // Only CONNECTING may become CONNECTED. If close or abort has moved the state to
            // CLOSING meanwhile, the new channel is discarded.
            connected = changeState(State.CONNECTED);
            if (connected) {
                messageChannel = newMessageChannel;
            }
        }

        if (!connected) {
            // The listener is removed before the close, then the unused initial buffer is returned
            // to the pool, because it will not be handed to the selector.
            newMessageChannel.removeListener();
            newMessageChannel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            networkContext.getBufferPool().release(handshakeResult.getInitialBuffer());
            throw new IllegalStateException("Not connecting: " + this);
        }

        // Start logging of message backpressure statistics
        flowControl.logControl().start();

        // The multiplexer is completed and the caller notified before reads are registered, so no
        // inbound message is handled before onConnection runs.
        multiplexerClient.completeConnection(newMessageChannel);

        // Notify listener of connection
        onConnection.accept(handshakeResult.getConnectionResponse());

        // Start receiving messages
        ReadChannelHandler readbleMessageChannel = (ReadChannelHandler) newMessageChannel;
        LOG.debug("Registering for initial read");
        networkContext.getSelector().registerForInitialRead(
            factoryParameters.getInboundThreadPool(),
            connectionParameters.getInputBufferSize(),
            readbleMessageChannel,
            handshakeResult.getInitialBuffer());
    }

    /**
     * Changes the state of connection based on whether the transition is allowed.
     * @param newState the new state
     * @return true if the state change succeeded
     */
    private boolean changeState(State newState) {
        // The lock is reentrant, so callers may already hold it. Rejected transitions return false
        // without logging.
        State oldState;
        synchronized (this) {
            oldState = state;
            if (!state.allowedTransition(newState)) {
                return false;
            }
            state = newState;
        }
        LOG.debug("{}: {} -> {}", this, oldState, newState);
        return true;
    }

    @Override
    public String toString() {
        ConnectionResponse response = lastResponse;
        // The session id is used when a response exists; otherwise the identity hash code in hex
        // is used.
        String identity = response != null ? response.getSessionId().toString() : Integer.toHexString(hashCode());
        String stateDescription;
        synchronized (this) {
            stateDescription = state.toString();
        }
        return "Connection " + identity + " to " + connectionParameters + " " + stateDescription;
    }

    private final class MessageChannelListenerImpl implements MessageChannelListener {

        private final Object inboundThreadKey;

        MessageChannelListenerImpl(Object inboundThreadKey) {
            this.inboundThreadKey = inboundThreadKey;
        }

        @Override
        @InboundThreadOnly
        public void messageReceived(Message message) {
            // This read-then-lazySet is not atomic. It counts correctly only because messages for
            // a connection are received on a single inbound thread.
            LAST_SERVER_SEQUENCE.lazySet(OutboundConnectionImpl.this, lastServerSequence + 1);
            try {
                connectionParameters
                    .getMessageHandler()
                    .handleMessage(message, OutboundConnectionImpl.this);
            }
            catch (ParseMessageException e) {
                // A message that fails to parse closes the channel with UNEXPECTED_ERROR.
                LOG.error("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE", e);
                closeConnection(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            }
        }

        @Override
        public void updateInboundStatistics(
            int messageCount,
            int billedMessageCount,
            int bytesReceived
            ) {
        }

        @Override
        public void messageSendComplete(
            MultiplexerState state,
            SendResult result,
            int messageCount,
            int billedMessageCount,
            int bytesWritten,
            long startTime) {
        }

        @Override
        public void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
            dispatchCloseComplete(reason, cause);
        }

        @Override
        public Object inboundThreadAffinityKey() {
            return inboundThreadKey;
        }
    }

    /**
     * Logs the close.
     *
     * @param channel the channel
     * @param reason the reason
     * @param cause the cause
     * @param expectEOF whether an end of stream is expected because the connection is closing
     */
    private void logClose(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause, boolean expectEOF) {
        // Don't log if we are closing gracefully and we get an EOF
        if (cause == null || (expectEOF && (cause instanceof EOFException || cause instanceof ClosedChannelException))) {
            // Nothing is logged when there is no cause, or when an EOF or closed-channel error
            // arrives during an expected close.
            return;
        }

        String acceptableClose = Exceptions.acceptableCloseDescription(cause);
        if (acceptableClose != null) {
            LOG.info("IO_CONNECTION_LOST", this, acceptableClose);
            LOG.debug("{} : {} {}", channel, reason, acceptableClose, cause);
        }
        else if (cause instanceof CustomCloseLogging && ((CustomCloseLogging) cause).getOmitStackTrace()) {
            LOG.warn("IO_MESSAGECHANNEL_EXCEPTION", channel, reason);
        }
        else {
            LOG.warn("IO_MESSAGECHANNEL_EXCEPTION", channel, reason, cause);
        }
    }

    /**
     * A {@link Message} to send to the server. Factored out as a {@link MultiplexerEvent} in order to guarantee
     * ordering of events with respect to protocol switching.
     */
    private final class SendMessage implements MultiplexerEvent<MultiplexerState> {

        private final Message message;

        SendMessage(Message message) {
            this.message = message;
            // The count rises when the event is created and falls only when the multiplexer
            // handles it.
            pendingOperations.increment();
        }

        @Override
        public void handleEvent(MultiplexerState multiplexerState) {
            pendingOperations.decrement();
            multiplexerClient.sendMessage(multiplexerState, message);
        }
    }

    /**
     * Empties the message queue and sends a close request to the server.
     */
    private final class DropQueueAndSendClose implements MultiplexerEvent<MultiplexerState> {

        @Override
        public void handleEvent(MultiplexerState multiplexerState) {
            // The queue is cleared first, so messages already waiting are discarded and the close
            // request is not delayed behind them.
            multiplexerClient.getMessageQueue().clear();
            multiplexerClient.sendMessage(multiplexerState, CloseRequestMessage.INSTANCE);
        }
    }

    /**
     * Implementation of {@link MessageQueueMultiplexerClientCallbacks}.
     */
    private final class MultiplexerCallbacksImpl implements MessageQueueMultiplexerClientCallbacks {

        @Override
        public long getReconnectPeriod() {
            return connectionParameters.getReconnectPeriod();
        }

        @Override
        public String toString() {
            return OutboundConnectionImpl.this.toString();
        }
    }

    /**
     * Connection state.
     */
    private enum State {

        /**
         * Connection or reconnection in progress.
         */
        CONNECTING() {
            @Override
            boolean allowedTransition(State newState) {
                // The fields messageChannel and state are guarded by this. Every change goes
                // through changeState, which enforces these transitions.
                return (newState == CONNECTED || newState == FAILED || newState == CLOSING);
            }
        },
        /**
         * Connected to the server.
         */
        CONNECTED() {
            @Override
            boolean allowedTransition(State newState) {
                return (newState == FAILED || newState == CLOSING);
            }
        },
        /**
         * {@code close()} called, waiting for server to close connection.
         */
        CLOSING() {
            @Override
            boolean allowedTransition(State newState) {
                // CLOSING can only end in CLOSED, so a failure reported during a close does not
                // change the state.
                return (newState == CLOSED);
            }
        },
        /**
         * {@code close()} called or server closed the connection.
         */
        CLOSED() {
            @Override
            boolean allowedTransition(State newState) {
                // CLOSED is terminal.
                return false;
            }
        },
        /**
         * Connection has been lost.
         */
        FAILED() {
            @Override
            boolean allowedTransition(State newState) {
                // A lost connection may either reconnect or be closed.
                return (newState == CONNECTING || newState == CLOSING);
            }
        };

        /**
         * Returns true if the transition to the new state is allowed.
         *
         * @param newState the new state
         * @return true if allowed
         */
        abstract boolean allowedTransition(State newState);
    }
}
