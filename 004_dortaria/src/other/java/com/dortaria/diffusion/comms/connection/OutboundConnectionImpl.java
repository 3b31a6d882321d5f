/*
 * Runs one outbound connection through a small state machine: CONNECTING, CONNECTED, CLOSING,
 * CLOSED and FAILED, with every change going through changeState. Outgoing messages pass flow
 * control and are queued as SendMessage events on the multiplexer client, which writes them to the
 * current message channel. Inbound messages reach MessageChannelListenerImpl, which counts them in
 * lastServerSequence and hands them to the configured handler; a channel closure moves the
 * connection to FAILED and fires the lost callbacks. After a failure, reconnect or
 * protocol4Reconnect runs a new handshake through the cascade driver and then completeConnection,
 * which installs the new channel and starts reading. The monitor on this object guards state and
 * messageChannel, and gracefulShutdown waits on it for the notify sent when the channel closes.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.message.InternalTopicMessage;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PendingOperationsImpl;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.HTTPPollingMessageChannelListener;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.AbstractMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.MessageChannelMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.MultiplexerFlowMeasurement;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.function.Consumer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Outbound connection to a Diffusion server that supports reconnection.
 */
@ThreadSafe
final class OutboundConnectionImpl implements OutboundConnection {
    private static final Logger LOG =
        I18nLogger.getLogger(OutboundConnectionImpl.class);

    /**
     * Supplies the flush timeout, the server close grace period, the read selectors, the inbound
     * thread pool, the input buffer pool and the service interceptor.
     */
    private final OutboundConnectionFactoryParameters factoryParameters;
    /**
     * Supplies the message handler, the callbacks and the original connection request, which every
     * reconnect reuses.
     */
    private final OutboundConnectionParameters connectionParameters;
    /**
     * Runs the reconnection handshake across all server details; its result carries the new
     * message channel, socket and initial buffer.
     */
    private final CascadeDriver cascadeDriver;
    /**
     * Applied before each send; its log control starts in completeConnection and stops in close.
     */
    private final FlowControl flowControl;
    /**
     * Counts SendMessage events that have been queued but not yet handled: the SendMessage
     * constructor increments it and handleEvent decrements it.
     */
    private final PendingOperations pendingOperations =
        new PendingOperationsImpl();
    private final OutboundMultiplexerClient multiplexerClient;
    /**
     * A single listener serves every channel this connection gets, so the handler and the sequence
     * counting carry over across reconnects.
     */
    private final MessageChannelListenerImpl messageListener;
    /**
     * Null until completeConnection and again once messageChannelClosed runs; gracefulShutdown
     * checks it to see whether the server has closed.
     */
    @GuardedBy("this")
    private MessageChannel messageChannel;

    /**
     * Changed only through changeState, which enforces State.allowedTransition.
     */
    @GuardedBy("this")
    private State state;

    /**
     * Last connection response from server.
     * <p>
     * Only one thread calls the handshake methods at any one time but
     * {@link #lastResponse} can be read by other threads so must be volatile.
     */
    private volatile ConnectionResponse lastResponse;

    /**
     * If we expect an EOF when the connection is lost.
     */
    private volatile boolean expectEOF;

    /**
     * Number of messages received from the server.
     */
    private volatile int lastServerSequence;

    /**
     * Lets messageReceived advance the volatile counter with lazySet, an ordered but cheaper
     * write; the read-plus-one before it relies on messageReceived being confined to the inbound
     * thread.
     */
    private static final AtomicIntegerFieldUpdater<OutboundConnectionImpl>
        LAST_SERVER_SEQUENCE =
            AtomicIntegerFieldUpdater
                .newUpdater(OutboundConnectionImpl.class, "lastServerSequence");

    /**
     * Constructor.
     *
     * @param multiplexerSource provides the network multiplexer for the
     * connection.
     * @param messageQueueFactory parameterized factory for creating an outbound
     * message queue
     * @param flowControlBuilder builder that provides client flow control
     * @param inboundThreadKey inbound thread affinity key for this connection
     */
    /* package */ OutboundConnectionImpl(
        MultiplexerSource<?> multiplexerSource,
        OutboundMessageQueueFactory messageQueueFactory,
        FlowControlBuilder flowControlBuilder,
        OutboundConnectionFactoryParameters factoryParameters,
        CascadeDriver cascadeDriver,
        OutboundConnectionParameters connectionParameters,
        ConnectionResponse connectionResponse,
        OutboundQueueConfiguration outboundQueueConfiguration,
        int recoveryBufferSize,
        Object inboundThreadKey) {

        // The handshake has already produced connectionResponse, so the first completeConnection
        // call takes CONNECTING to CONNECTED.
        state = State.CONNECTING;
        this.factoryParameters = factoryParameters;
        this.cascadeDriver = cascadeDriver;
        this.connectionParameters = connectionParameters;

        messageListener =
            new MessageChannelListenerImpl(
                connectionParameters.getMessageHandler(),
                inboundThreadKey);

        // The client gets the next multiplexer from the source and its own outbound queue, whose
        // threshold events go to MessageQueueCallbacks.
        final OutboundMultiplexerClient mc =
            new OutboundMultiplexerClient(
                multiplexerSource.nextMultiplexer(),
                new MultiplexerCallbacksImpl(),
                messageQueueFactory.create(
                    outboundQueueConfiguration,
                    new MessageQueueCallbacks()),
                recoveryBufferSize);

        // The measurement combines the multiplexer client with pendingOperations, so events still
        // waiting for the multiplexer count as well as queued messages.
        flowControl =
            flowControlBuilder.with(
                new MultiplexerFlowMeasurement(
                    mc, pendingOperations))
                .build();
        multiplexerClient = mc;
        // Seeded from the first handshake; reconnect reads its protocol version, session token and
        // identity, and later handshakes replace it.
        lastResponse = connectionResponse;
    }

    /**
     * Get the last response from the server.
     *
     * @return the last {@link ConnectionResponse}
     */
    @Override
    public ConnectionResponse getResponse() {
        // A volatile read, so while a reconnect is running a caller may still get the previous
        // response.
        return lastResponse;
    }

    @Override
    public void close() {
        // Read before the move to CLOSING overwrites state; only a connection that was CONNECTED
        // is flushed and shut down gracefully.
        boolean connected;
        final MessageChannel channel;
        synchronized (this) {
            connected = state == State.CONNECTED;
            // Neither CLOSING nor CLOSED accepts CLOSING, so a second close, or a close during
            // another close, returns here with no effect.
            if (!changeState(State.CLOSING)) {
                return;
            }
            // Copied under the lock; it may be null if the connection never completed or the
            // channel has already closed.
            channel = messageChannel;
        }

        flowControl.logControl().stop();

        try {
            if (connected) {
                gracefulShutdown(channel);
            }
            else {
                // Without a live connection nothing is flushed: the multiplexer client is
                // unregistered and any remaining channel is closed at once.
                multiplexerClient.unregister();
                if (channel != null) {
                    channel.close(
                        MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                        null);
                }
            }
        }
        finally {
            // Runs even when gracefulShutdown throws; CLOSING accepts only CLOSED, so this
            // transition always succeeds and onClosed is always called.
            changeState(State.CLOSED);
            connectionParameters.getConnectionCallbacks().onClosed();
        }
    }

    private void gracefulShutdown(MessageChannel channel) {
        // Set first so that the EOF or ClosedChannelException caused by the server closing its end
        // is silently dropped by logClose.
        expectEOF = true;

        // Goes through sendMessage, so the close request passes flow control and is queued behind
        // every message already sent.
        sendMessage(CloseRequestMessage.INSTANCE, MessagePriority.NORMAL);

        final CountDownLatch latch = multiplexerClient.flushAndClose();
        try {
            // The flush is bounded by the flush timeout; if it does not finish in time the channel
            // is closed at once, without waiting for the server.
            if (latch.await(factoryParameters.getFlushTimeout(),
                TimeUnit.MILLISECONDS)) {
                synchronized (this) {
                    // Wait for server to close connection then close it if the
                    // server does not.
                    if (messageChannel != null) {

                        // Releases the monitor until messageChannelClosed calls notify or the
                        // grace period ends; as with Object.wait, a grace period of 0 waits until
                        // notified.
                        wait(factoryParameters.getServerCloseGracePeriod());

                        // Still set means the server did not close within the grace period; the
                        // captured channel is closed from this side.
                        if (messageChannel != null) {
                            channel.close(
                                MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                                null);
                        }
                    }
                }
            }
            else {
                channel.close(
                    MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
            }
        }
        catch (InterruptedException e) {
            // The channel is closed as an unexpected error and the interrupt is rethrown
            // unchecked; the finally block in close still reaches CLOSED.
            channel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            throw new UncheckedInterruptedException(e);
        }
    }

    @Override
    public void abort() {
        // Moving to FAILED first makes close see a non-connected state and skip the graceful
        // flush. The handler calls this method for message type 28.
        changeState(State.FAILED);
        // The channel closure this causes runs messageChannelClosed, whose own move to FAILED is
        // then rejected, so onLost is not fired for a requested abort.
        failConnection(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
        close();
    }

    @Override
    public void failConnection(
            MessageChannelClosedReason reason, Throwable cause) {
        // Closing under the lock keeps the field stable; the listener clears the field later,
        // after its closure callback is dispatched.
        synchronized (this) {
            if (messageChannel != null) {
                messageChannel.close(reason, cause);
            }
        }
    }

    @Override
    public void sendMessage(InternalMessage message, MessagePriority priority) {
        // Flow control runs on the calling thread before the message is locked or queued.
        flowControl.apply();

        // It's possible that multiple threads could be queueing messages.
        // This is allowed by the connection listener interface so it has to be
        // thread safe.

        // If message not passed to multiplexer then message won't be unlocked.
        // If message is passed to queue then message will be unlocked after
        // send to server.

        // Make immutable so net thread can send.
        message.lock();

        // Constructing SendMessage increments pendingOperations; the multiplexer thread sends the
        // message later in handleEvent.
        multiplexerClient.enqueueEvent(new SendMessage(message, priority));
    }

    /**
     * Attempt to reconnect a Protocol 4 server session.
     *
     * @param principal an override request principal or null
     * @param credentials an override user credentials or the same credentials
     * will be used if null passed.
     * @throws IOException if the reconnection fails
     */
    @Override
    public void protocol4Reconnect(String principal, Credentials credentials)
            throws IOException {

        // Only sessions negotiated at protocol 4 or earlier may use this path; later versions must
        // call reconnect.
        if (lastResponse.getProtocolVersion()
            .isLaterThan(ProtocolVersion.PROTOCOL_4_VERSION)) {
            throw new IllegalStateException(
                "Protocol 4 reconnect not allowed by protocol level: "
                    + lastResponse);
        }

        // Only FAILED accepts CONNECTING, so a connected, connecting, closing or closed connection
        // gets an IllegalStateException.
        synchronized (this) {
            if (!changeState(State.CONNECTING)) {
                throw new IllegalStateException("Not disconnected: " + this);
            }
        }

        // Reuses the original connection type, capabilities and initial subscriptions, and
        // identifies the session by the identity from the last response.
        final Protocol4ReconnectionRequest request =
            new Protocol4ReconnectionRequest(
                connectionParameters.getConnectionRequest().getConnectionType(),
                connectionParameters.getConnectionRequest().getCapabilities(),
                principal,
                credentials,
                connectionParameters.getConnectionRequest()
                    .getInitialSubscriptions(),
                lastResponse.getIdentity());

        // Each attempt takes the next read selector; completeConnection registers the new channel
        // with this same selector.
        final UnifiedSelector selector =
            factoryParameters.getOutboundReadSelectors().nextSelector();
        final MessageToClientParser messagseParser =
            new MessageToClientParser(
                connectionParameters.getTopicAliasMap(),
                factoryParameters.getServiceInterceptor());
        final CascadeResult cascadeResult;
        try {
            cascadeResult = cascadeDriver.reconnect(
                connectionParameters.getAllServerDetails(),
                selector,
                request,
                messagseParser,
                connectionParameters.getCascadeEventListener());
        }
        catch (IOException e) {
            // Returning to FAILED (CONNECTING accepts it) lets a later reconnect attempt start
            // again.
            changeState(State.FAILED);
            throw e;
        }

        // Stored before completeConnection so that toString and callbacks see the new session.
        lastResponse = cascadeResult.getConnectionResult().getResponse();

        completeConnection(
            cascadeResult.getMessageChannel(),
            cascadeResult.getChannel().getSocketChannel(),
            cascadeResult.getInitialBuffer(),
            selector,
            NullConnectionConsumer.INSTANCE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reconnect(final Consumer<ConnectionResponse> onConnection)
            throws IOException {

        final ProtocolVersion negotiatedVersion =
            lastResponse.getProtocolVersion();

        // For example a session negotiated at protocol 4 is rejected here with
        // FatalConnectionException and must use protocol4Reconnect instead.
        if (negotiatedVersion.isEarlierThan(ProtocolVersion.PROTOCOL_5_VERSION)) {
            throw new FatalConnectionException(
                "Reconnect not allowed by protocol level: " + lastResponse);
        }

        synchronized (this) {
            if (!changeState(State.CONNECTING)) {
                throw new IllegalStateException("Not disconnected: " + this);
            }
        }

        // The request carries the session token and both sequence counters: this one from the
        // multiplexer client and lastServerSequence, the count of messages received from the
        // server.
        final int availableClientSequence =
            multiplexerClient.getAvailableSequence();

        final ReconnectionRequest request;
        request = new ReconnectionRequest(
            negotiatedVersion,
            connectionParameters.getConnectionRequest().getConnectionType(),
            connectionParameters.getConnectionRequest().getCapabilities(),
            lastResponse.getSessionToken(),
            availableClientSequence,
            lastServerSequence);

        final UnifiedSelector selector =
            factoryParameters.getOutboundReadSelectors().nextSelector();
        final MessageToClientParser messagseParser =
            new MessageToClientParser(
                connectionParameters.getTopicAliasMap(),
                factoryParameters.getServiceInterceptor());
        final CascadeResult cascadeResult;
        try {
            cascadeResult = cascadeDriver.reconnect(
                connectionParameters.getAllServerDetails(),
                selector,
                request,
                messagseParser,
                connectionParameters.getCascadeEventListener());
        }
        catch (IOException e) {
            changeState(State.FAILED);
            throw e;
        }

        final ConnectionResponse response =
            cascadeResult.getConnectionResult().getResponse();

        // On message loss both counters restart, lastServerSequence at 0 and the client sequence
        // reset, and nothing is recovered. From protocol 8 the client instead recovers from one
        // below the server's recovery sequence, so 11 gives 10; protocols 5 to 7 without loss skip
        // recovery.
        if (response.getCode()
            == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
            LOG.warn("COMMS_CONNECTION_RECONNECTED_WITH_MESSAGE_LOSS", this);
            // lastServerSequence will be updated as messageReceived() messages
            // are handled.
            lastServerSequence = 0;
            multiplexerClient.resetClientSequence();
        }
        else if (response.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_8_VERSION)) {
            multiplexerClient.recoverMessages(response.getRecoverySequence() - 1);
        }

        // Assigned before completeConnection so that onConnection receives this response.
        lastResponse = response;

        completeConnection(
            cascadeResult.getMessageChannel(),
            cascadeResult.getChannel().getSocketChannel(),
            cascadeResult.getInitialBuffer(),
            selector,
            onConnection);
    }

    /* package */ void completeConnection(
        MessageChannel newMessageChannel,
        SelectableChannel selectableChannel,
        ByteBuffer initialBuffer,
        UnifiedSelector selector,
        Consumer<ConnectionResponse> onConnection) {

        synchronized (this) {
            // If close moved the connection to CLOSING during the handshake, CLOSING rejects
            // CONNECTED: the new channel and socket are closed, a socket close error is only
            // logged at debug, and the caller gets an IllegalStateException.
            if (!changeState(State.CONNECTED)) {
                newMessageChannel.close(
                    MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
                try {
                    selectableChannel.close();
                }
                catch (IOException e) {
                    LOG.debug("{}: {}", this, e);
                }
                throw new IllegalStateException("Not connecting");
            }

            messageChannel = newMessageChannel;
        }

        flowControl.logControl().start();

        // The listener is attached, the multiplexer told and onConnection called before the read
        // registration below, so no inbound message can arrive before the listener is set.
        newMessageChannel.setListener(messageListener);

        multiplexerClient.completeConnection(newMessageChannel);

        onConnection.accept(lastResponse);

        // Register the channel for reading, starting with the initial buffer.
        final ReadChannelHandler readbleMessageChannel =
            ((ReadChannelHandler) newMessageChannel);

        // The buffer size is the connected server's input buffer size taken from the connection
        // parameters.
        selector.registerForInitialRead(
            factoryParameters.getInboundThreadPool(),
            factoryParameters.getInputBufferPool(),
            connectionParameters.getInputBufferSize(),
            selectableChannel,
            readbleMessageChannel,
            initialBuffer);
    }

    /**
     * The monitor is re-entrant, so callers already holding it may call this. A disallowed
     * transition returns false and leaves state unchanged; the debug log is written outside the
     * lock.
     */
    private boolean changeState(State newState) {
        final State oldState;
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
        // The volatile field is read once so the null check and the use see the same response.
        final ConnectionResponse response = lastResponse;
        // Could be a race here but only is log messages.
        final String identity;
        // Before any response exists the identity falls back to the hexadecimal hash code.
        identity = (response != null)
            ? response.getIdentity().toString()
            : Integer.toHexString(hashCode());

        return "Connection " + identity
            + " to "
            + connectionParameters.getServerHost()
            + " "
            + connectionParameters.getServerPort();
    }

    /**
     * Message handler for client to client connection messages which are
     * handled by the {@code OutboundConnectionImpl} using the supplied
     * {@code OutboundConnectionMessageHandler}.
     */
    private final class MessageChannelListenerImpl
        implements HTTPPollingMessageChannelListener {

        private final OutboundConnectionMessageHandler handler;
        private final Object inboundThreadKey;

        /**
         * Constructor.
         */
        /* package */ MessageChannelListenerImpl(
                OutboundConnectionMessageHandler handler,
                Object inboundThreadKey) {
            this.handler = handler;
            this.inboundThreadKey = inboundThreadKey;
        }

        @Override
        @InboundThreadOnly
        public void messageReceived(final InternalMessage message) {

            // Counts every inbound message before handling, including those whose handling fails.
            LAST_SERVER_SEQUENCE.lazySet(OutboundConnectionImpl.this,
                OutboundConnectionImpl.this.lastServerSequence + 1);

            try {
                handler.handleMessage(message, OutboundConnectionImpl.this);
            }
            catch (ParseMessageException e) {
                // A handler failure, such as an unknown message type, is logged and the channel is
                // closed, which leads to messageChannelClosed and a move to FAILED.
                LOG.error("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE",
                    e);
                failConnection(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            }
        }

        @Override
        public void messageSendComplete(
            MessageChannelListener.SendResult result,
            int messagesSent,
            int bytesWritten,
            long startTime) {
            // Nothing to do
        }

        @Override
        public void messageChannelClosed(
                final MessageChannelClosedReason reason,
                final Throwable cause) {
            // The closure work runs on a thread other than the multiplexer's.
            multiplexerClient.dispatchInNonMultiplexerThread(new Runnable() {
                @Override
                public void run() {
                    final boolean lost;
                    final MessageChannel channel;
                    synchronized (OutboundConnectionImpl.this) {
                        // True only from CONNECTING or CONNECTED; after abort, close or an earlier
                        // closure the move is rejected and no callback fires a second time.
                        lost = changeState(State.FAILED);
                        channel = messageChannel;
                        // Cleared so gracefulShutdown sees the server has closed and
                        // failConnection finds nothing left to close.
                        messageChannel = null;

                        // Reconnection thread looks at messageChannel so
                        // waiting threads must be notified.
                        OutboundConnectionImpl.this.notify();
                    }

                    if (lost) {
                        logClose(channel, reason, cause);
                        // An oversized message gets its own callback in place of onLost.
                        if (reason == MessageChannelClosedReason.MESSAGE_TOO_LARGE) {
                            connectionParameters.getConnectionCallbacks()
                                .onMaximumMessageSizeExceeded();
                        }
                        else {
                            connectionParameters.getConnectionCallbacks()
                                .onLost();
                        }
                    }
                }
            });
        }

        @Override
        public void onReadyForHTTPRequest(
                final MultiplexerNotifyingCallback callback) {

            // The HTTP readiness callback runs through the multiplexer client, which is passed to
            // it.
            multiplexerClient.execute(new Runnable() {

                @Override
                public void run() {
                    callback.onReadyForHTTPRequest(multiplexerClient);
                }

            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object inboundThreadAffinityKey() {
            // The affinity key passed at construction, unchanged for every channel this listener
            // serves.
            return inboundThreadKey;
        }

    }

    /**
     * Log level depends on cause.
     */
    private void logClose(
            MessageChannel channel,
            MessageChannelClosedReason reason,
            Throwable cause) {

        // A closure without a cause is not logged at all.
        if (cause != null) {
            // After gracefulShutdown sets expectEOF, an EOF or closed-channel error from the
            // server closing its end is dropped without logging.
            if (expectEOF && (cause instanceof EOFException
                || cause instanceof ClosedChannelException)) {
                return;
            }

            final String acceptableClose =
                Exceptions.acceptableCloseDescription(cause);
            // Causes that Exceptions recognises as an acceptable close are logged at debug; any
            // other cause is logged as a warning with the exception.
            if (acceptableClose != null) {
                LOG.debug("{} : {} {}", channel, reason, acceptableClose);
            }
            else {
                LOG.warn("IO_MESSAGECHANNEL_EXCEPTION",
                    channel, reason, cause);
            }
        }
    }

    /**
     * Simple contract for notifying fact that the client queue has reached an
     * upper or a lower threshold.
     */
    private final class MessageQueueCallbacks
        implements OutboundMessageQueueFactory.Callbacks {

        /**
         * Constructor.
         */
        @SuppressWarnings("synthetic-access")
        /* package */ MessageQueueCallbacks() {
            // nothing
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public String getOwner() {
            // The queue identifies its owner by this connection's description.
            return OutboundConnectionImpl.this.toString();
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void notifyLowerThreshold(int threshold) {
            // Threshold events are only logged; neither threshold applies flow control or changes
            // state.
            LOG.debug(
                "{} has been notified that"
                    + " queue lower threshold has been reached",
                OutboundConnectionImpl.this);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void notifyUpperThreshold(int threshold) {
            LOG.debug(
                "{} has been notified that"
                    + " queue upper threshold has been reached",
                OutboundConnectionImpl.this);
        }

        @Override
        public boolean topicMessageQueueCheck(
                InternalTopicMessage topicMessage) {
            // Every topic message is accepted into the queue.
            return true;
        }
    }

    /* package */ final class SendMessage
        extends AbstractMultiplexerEvent<MultiplexerState> {

        private final InternalMessage message;
        private final MessagePriority priority;

        /* package */ SendMessage(
            InternalMessage message, MessagePriority priority) {
            this.message = message;
            this.priority = priority;
            // Counted at construction, so the count covers the whole time between enqueueEvent and
            // handleEvent.
            OutboundConnectionImpl.this.pendingOperations.increment();
        }

        @Override
        public void handleEvent(MultiplexerState multiplexerState) {
            // Decremented before sending, so the message no longer counts as pending once the
            // multiplexer takes it.
            OutboundConnectionImpl.this.pendingOperations.decrement();
            final OutboundMultiplexerClient mc =
                OutboundConnectionImpl.this.multiplexerClient;
            mc.sendMessage(multiplexerState, message, priority);
        }
    }

    private final class MultiplexerCallbacksImpl
        implements MessageChannelMultiplexerClientCallbacks {

        @Override
        public void onQueueOverflow(String messageQueueReport) {
            LOG.warn(
                "QUEUES_MESSAGE_QUEUE_LIMIT_REACHED",
                this,
                messageQueueReport);

            // The same order as abort, FAILED first so close skips the graceful flush, but with a
            // connection-lost reason.
            OutboundConnectionImpl.this.changeState(State.FAILED);
            failConnection(MessageChannelClosedReason.CONNECTION_LOST, null);
            close();
        }

        @Override
        public void onRecoveryFailed(int outboundLoss) {
            LOG.warn(
                "CLIENT_RECONNECT_LOST_OUTBOUND_MESSAGES",
                outboundLoss,
                this);

            // Unrecoverable outbound loss after a reconnect ends the connection in the same way as
            // a queue overflow.
            OutboundConnectionImpl.this.changeState(State.FAILED);
            failConnection(MessageChannelClosedReason.CONNECTION_LOST, null);
            close();
        }

        @Override
        public long getReconnectPeriod() {
            // Taken from the connection request's reconnection timeout.
            return connectionParameters.getConnectionRequest()
                .getReconnectionTimeout();
        }

        @Override
        public String toString() {
            return OutboundConnectionImpl.this.toString();
        }
    }

    /**
     * Transition table used by changeState. A reconnect cycle runs CONNECTED to FAILED to
     * CONNECTING to CONNECTED, and any state except CLOSING and CLOSED can move to CLOSING; CLOSED
     * is terminal.
     */
    private enum State {
        CONNECTING {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CONNECTED
                    || newState == FAILED
                    || newState == CLOSING;
            }
        },
        CONNECTED {
            @Override
            boolean allowedTransition(State newState) {
                return newState == FAILED || newState == CLOSING;
            }
        },
        CLOSING {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CLOSED;
            }
        },
        CLOSED {
            @Override
            boolean allowedTransition(State newState) {
                return false;
            }
        },
        FAILED {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CONNECTING || newState == CLOSING;
            }
        };

        /**
         * Returns whether moving from this state to newState is permitted; no state permits moving
         * to itself.
         */
        abstract boolean allowedTransition(State newState);
    }
}
