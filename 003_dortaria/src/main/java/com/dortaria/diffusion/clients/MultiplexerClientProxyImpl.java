package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicMessageSelector;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.multiplexer.events.ClientSubscribeEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.queues.ClientMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.BufferIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.ClientBytesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.ClientMessagesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.MessageIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.Throttler;
import com.dortaria.diffusion.utils.Bucket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy for a multiplexer client. Requests that change the client are
 * encapsulated into discrete events and passed to the client's Multiplexer
 * asynchronously. Queue settings are cached locally so they can be read
 * without interacting with the multiplexer.
 *
 */
class MultiplexerClientProxyImpl implements MultiplexerClientProxy {

    /**
     * Client handshake.
     *
     */
    private static final class ClientHandshakeEvent implements MultiplexerEvent {

        private final MultiplexerClientImpl multiplexerClient;
        private final boolean reconnect;
        private final InboundHandshake handshake;

        private ClientHandshakeEvent(
                MultiplexerClientImpl multiplexerClient,
                boolean reconnect,
                InboundHandshake handshake) {
            this.multiplexerClient = multiplexerClient;
            this.reconnect = reconnect;
            this.handshake = handshake;
        }

        /**
         * Runs on the multiplexer. If writing the connected response fails, the client is closed
         * with INTERNAL_ERROR instead of the exception propagating. The client is never added to
         * the post-processing bucket.
         */
        @Override
        public void handleEvent(
                Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientPostProcessingBucket) {
            try {
                handshake.writeConnectedResponse(
                        reconnect,
                        multiplexerClient.getClientID());
            } catch (ConnectionException e) {
                multiplexerClient.initiateClose(
                        ClientCloseReason.INTERNAL_ERROR,
                        e);
            }
        }

        /**
         * Duplication returns this same instance rather than a copy; every field is final.
         */
        @Override
        public MultiplexerEvent duplicate() throws APIException {
            return this;
        }
    }

    private static final class RequeueMessageEvent implements MultiplexerEvent {

        private final MultiplexerClientImpl multiplexerClient;

        /**
         * The message for requeueing.
         */
        private final Message message;

        RequeueMessageEvent(MultiplexerClientImpl multiplexerClient, Message message) {
            this.message = message;
            this.multiplexerClient = multiplexerClient;
        }

        /**
         * Resend a message.
         *
         * {@inheritDoc}
         */
        @Override
        public void handleEvent(
                Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientBucket) {
            // The message must be a ChannelMessage. Any other type fails with ClassCastException
            // when the event runs on the multiplexer.
            multiplexerClient.requeueMessage((ChannelMessage) message);
            // Always marks the client in the bucket after requeueing. The ping event below checks
            // the bucket for null first, but this one does not.
            clientBucket.add(multiplexerClient);
        }

        @Override
        public MultiplexerEvent duplicate() throws APIException {
            return this;
        }

    }

    private static final class SendServerPingEvent implements MultiplexerEvent {

        private final long creationTime;
        private final MultiplexerClientImpl multiplexerClient;

        SendServerPingEvent(MultiplexerClientImpl multiplexerClient, long creationTime) {
            this.multiplexerClient = multiplexerClient;
            this.creationTime = creationTime;
        }

        /**
         * Send a server ping to the client.
         *
         * {@inheritDoc}
         */
        @Override
        public void handleEvent(
                Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientBucket) {
            ServerPingMessageImpl ping = null;
            try {
                // Building the ping reads the queue size at the moment the event runs. Any
                // Throwable, including an Error, closes the client and nothing is queued.
                ping = new ServerPingMessageImpl(creationTime, multiplexerClient.getMessageQueue().size());
            } catch (Throwable ex) {
                multiplexerClient.initiateClose(ClientCloseReason.INTERNAL_ERROR, ex);
                return;
            }

            // Lock the ping before queueing it at high priority
            ping.setLocked(true);
            multiplexerClient.queueMessage(ping, MessagePriority.HIGH);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Server ping queued for:" + multiplexerClient.getClientID());
            }

            // The bucket may be null here. The client is only marked for post-processing when one
            // is supplied.
            if (clientBucket != null) {
                clientBucket.add(multiplexerClient);
            }
        }

        @Override
        public MultiplexerEvent duplicate() throws APIException {
            return this;
        }
    }

    private static final class SetMaxMessageSizeEvent extends ClientChangeEvent {

        private final int maximumMessageSize;

        SetMaxMessageSizeEvent(MultiplexerClientImpl multiplexerClient, int maximumMessageSize) {
            super(multiplexerClient);
            this.maximumMessageSize = maximumMessageSize;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            // Applied only when the event runs; the proxy keeps no cached copy of this value.
            multiplexerClient.getMessageQueue().setMaximumMessageSize(maximumMessageSize);
        }

        @Override
        public String toString() {
            return "SetMaxMessageSizeEvent: " + multiplexerClient.getClientID();
        }
    }

    private static final class ExtendQueueEvent extends ClientChangeEvent {

        private final int maxQueueDepth;

        ExtendQueueEvent(MultiplexerClientImpl multiplexerClient, int maxQueueDepth) {
            super(multiplexerClient);
            this.maxQueueDepth = maxQueueDepth;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            // The depth always comes from keepAlive, which only queues this event for a positive
            // depth.
            multiplexerClient.getMessageQueue().extend(maxQueueDepth);
        }

        @Override
        public String toString() {
            return "ExtendQueueEvent: " + multiplexerClient.getClientID();
        }

    }

    private static final class ClientUnsubscribeEvent extends ClientChangeEvent {

        private final String topicName;
        private final static Logger LOG = LoggerFactory.getLogger(ClientUnsubscribeEvent.class);

        /**
         * Constructor.
         *
         * @param multiplexerClient the multiplexer client
         * @param topicName the topic name
         */
        ClientUnsubscribeEvent(MultiplexerClientImpl multiplexerClient, String topicName) {
            // The flag passed here is the one ClientCloseEvent names sendBeforeChange.
            super(multiplexerClient, true);
            this.topicName = topicName;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            // remove messages from the queue that match the topic name - so no
            // more messages are sent from that topic that have been unsubscribed
            int numberRemoved = multiplexerClient.getMessageQueue().remove(new TopicMessageSelector(topicName));
            // Logs only when something was actually removed, so unsubscribing with nothing queued
            // is silent.
            if (numberRemoved > 0 && LOG.isTraceEnabled()) {
                LOG.trace("Unsubscription of '{}' from Topic '{}' " + "caused removal of {} queued messages.",
                    this, topicName, numberRemoved);
            }

            // then unsubscribe from the topic...
            multiplexerClient.getMultiplexer().unsubscribeClient(multiplexerClient, topicName);
        }

        @Override
        public String toString() {
            return "ClientUnsubscribeEvent: "+multiplexerClient.getClientID();
        }
    }

    private static final class SetQueueThresholdsEvent extends ClientChangeEvent {

        private final int lower;
        private final int upper;

        SetQueueThresholdsEvent(MultiplexerClientImpl multiplexerClient, int lower, int upper) {
            super(multiplexerClient);
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().setThresholds(lower, upper);
        }

        @Override
        public String toString() {
            return "SetQueueThresholdsEvent: "+multiplexerClient.getClientID();
        }

    }

    private static final class SetMaximumQueueSizeEvent extends ClientChangeEvent {

        private final int maximumQueueSize;

        SetMaximumQueueSizeEvent(MultiplexerClientImpl multiplexerClient, int maximumQueueSize) {
            super(multiplexerClient);
            this.maximumQueueSize = maximumQueueSize;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().setMaximumQueueSize(maximumQueueSize);
        }

        @Override
        public String toString() {
            return "SetMaximumQueueSizeEvent: "+multiplexerClient.getClientID();
        }

    }

    static final class SetMessageChannelEvent extends ClientChangeEvent {

        private final MessageChannel channel;

        /**
         * Constructor.
         *
         * @param multiplexerClient the multiplexer client
         * @param channel the channel
         */
        SetMessageChannelEvent(MultiplexerClientImpl multiplexerClient, MessageChannel channel) {
            // This is the only event in this class built with the three-argument form, and it sets
            // the last flag to true.
            super(multiplexerClient, false, true);
            this.channel = channel;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.setMessageChannel(channel);
        }

        @Override
        public String toString() {
            return "SetMessageChannelEvent: "+multiplexerClient.getClientID();
        }

    }

    private static final class ClientCloseEvent extends ClientChangeEvent {

        ClientCloseEvent(MultiplexerClientImpl multiplexerClient, boolean sendBeforeChange) {
            super(multiplexerClient, sendBeforeChange);
        }

        @Override
        protected void changeClient() throws DiffusionException {
            // Always reports SERVER_CLOSING with no cause, whichever caller queued the close.
            multiplexerClient.notifyClose(ClientCloseReason.SERVER_CLOSING, null);
        }

        @Override
        public String toString() {
            return "ClientCloseEvent: "+multiplexerClient.getClientID()+": SERVER_CLOSING";
        }

    }

    private static final class RemoveQueueFilterEvent extends ClientChangeEvent {

        private final MessageFilter filter;

        /**
         * Constructor.
         *
         * @param multiplexerClient the multiplexer client
         * @param filter the filter
         */
        RemoveQueueFilterEvent(MultiplexerClientImpl multiplexerClient, MessageFilter filter) {
            super(multiplexerClient, false);
            this.filter = filter;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().removeMessageFilter(filter);
        }

        @Override
        public String toString() {
            return "RemoveQueueFilterEvent: "+multiplexerClient.getClientID();
        }

    }

    private static final class SetClientThrottleEvent extends ClientChangeEvent {

        private final Throttler throttle;

        /**
         * Set the client throttler.
         *
         * @param multiplexerClient the multiplexer client
         * @param throttle the throttle
         */
        SetClientThrottleEvent(MultiplexerClientImpl multiplexerClient, Throttler throttle) {
            super(multiplexerClient, true);
            this.throttle = throttle;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().setThrottler(throttle);
        }

        @Override
        public String toString() {
            return "SetClientThrottleEvent: "+multiplexerClient.getClientID();
        }

    }

    private static final class AddQueueFilterEvent extends ClientChangeEvent {

        private final MessageFilter filter;

        private final String topic;

        /**
         * Constructor.
         *
         * @param multiplexerClient the multiplexer client
         * @param filter the filter
         * @param topic the topic the filter applies to
         */
        AddQueueFilterEvent(
                MultiplexerClientImpl multiplexerClient,
                MessageFilter filter,
                String topic) {

            super(multiplexerClient);
            this.filter = filter;
            this.topic = topic;
        }

        @Override
        public void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().addMessageFilter(
                    topic, filter);
        }

        @Override
        public String toString() {
            return "AddQueueFilterEvent: "+ multiplexerClient.getClientID();
        }
    }

    /**
     * Shared by the proxy and the nested ping event. The unsubscribe event has its own logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerClientProxyImpl.class);

    /*
     * Instance fields
     */

    /**
     * The multiplexer client.
     */
    private final MultiplexerClientImpl multiplexerClient;

    /**
     * Cached client queue size and thresholds.
     */
    private int maximumQueueSize;
    /**
     * The setters write these on the caller's thread before queueing the matching event. The
     * getters can therefore report a value the queue has not applied yet.
     */
    private int lowerThreshold;
    private int upperThreshold;

    /**
     * Is the client conflating?
     */
    private boolean isConflating;

    /**
     * The active throttler.
     */
    private Throttler queueThrottler;



    /**
     * Constructor.
     *
     * @param outboundConnection the client connection
     * @param messageQueue the client's message queue
     */
    MultiplexerClientProxyImpl(
            OutboundClientConnection outboundConnection,
            OutboundMessageQueue messageQueue) {
        // The cache is seeded from the queue only here. Afterwards only this proxy's setters
        // change it, so changes made to the queue by any other route are not reflected.
        this.multiplexerClient = new MultiplexerClientImpl(outboundConnection, messageQueue);

        maximumQueueSize = this.multiplexerClient.getMessageQueue().getMaximumQueueSize();
        lowerThreshold = this.multiplexerClient.getMessageQueue().getLowerThreshold();
        upperThreshold = this.multiplexerClient.getMessageQueue().getUpperThreshold();
        isConflating = this.multiplexerClient.getMessageQueue().isConflating();
        queueThrottler = this.multiplexerClient.getMessageQueue().getThrottler();

    }

    @Override
    public void wakeup() {
        // Without a multiplexer the wakeup is simply dropped.
        if (multiplexerClient.getMultiplexer() != null) {
            multiplexerClient.getMultiplexer().wakeup(multiplexerClient);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Proxy for[" + multiplexerClient.toString() + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendMessage(Message message, MessagePriority priority) {
        try {
            // Encode topic messages before they are locked.
            if (message.isTopicMessage()) {
                ((TopicMessageImpl)message).encode();
            }

            // Lock a duplicate, not the original.
            message = MessageUtils.duplicateLockedMessage(message);
            // Only the locked duplicate reaches the multiplexer; the caller keeps the original
            // unlocked.
            invokeMxerEvent(new ClientSendMessageEvent(multiplexerClient, message, priority));
            // True only means the event was offered. It is also returned when there is no
            // multiplexer and the event is dropped.
            return true;
        } catch (Throwable ex) {

            // Any failure in encoding, duplicating or queueing closes the whole client connection
            // with INTERNAL_ERROR. The result of close is not checked.
            multiplexerClient.getClientConnection().close(
                    ClientCloseReason.INTERNAL_ERROR,
                    ex);
            return false;
        }
    }

    @Override
    public void requeueMessage(Message message) {
        invokeMxerEvent(new RequeueMessageEvent(multiplexerClient, message));
    }

    @Override
    public void removeSubscription(String topicname) {
        invokeMxerEvent(new ClientUnsubscribeEvent(multiplexerClient, topicname));
    }

    @Override
    public void close() {
        invokeMxerEvent(new ClientCloseEvent(multiplexerClient, true));
    }

    /**
     * Set (or reset) the message channel.
     *
     * @param channel The message channel for the client.
     */
    @Override
    public void setMessageChannel(MessageChannel channel) {
        invokeMxerEvent(new SetMessageChannelEvent(multiplexerClient, channel));
    }

    @Override
    public void serverPingResponse(long creationTime) {
        invokeMxerEvent(new SendServerPingEvent(multiplexerClient, creationTime));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaximumQueueSize(int maximumQueueSize) {
        // The cache changes before the event is queued, and with no validation, unlike
        // setThresholds.
        this.maximumQueueSize = maximumQueueSize;
        invokeMxerEvent(new SetMaximumQueueSizeEvent(multiplexerClient, maximumQueueSize));
    }

    @Override
    public int getCurrentQueueSize() {
        // Note: this is an up-to-date measure
        return multiplexerClient.getCurrentQueueSize();
    }

    @Override
    public int getLargestQueueSize() {
        // Note: this is an up-to-date measure
        return multiplexerClient.getLargestQueueSize();
    }

    @Override
    public int getMaximumQueueSize() {
        // Note: returns the cached value, which may not yet be applied
        return maximumQueueSize;
    }

    @Override
    public int getLowerThreshold() {
        // Note: returns the cached value, which may not yet be applied
        return lowerThreshold;
    }

    @Override
    public int getUpperThreshold() {
        // Note: returns the cached value, which may not yet be applied
        return upperThreshold;
    }

    @Override
    public void setThresholds(int lower, int upper) throws DiffusionException {
        // Validation comes first, so if it throws, neither the cached thresholds nor the queue
        // change.
        OutboundMessageQueue.validateThresholds(lower, upper);
        this.lowerThreshold = lower;
        this.upperThreshold = upper;

        MultiplexerEvent event  = new SetQueueThresholdsEvent(multiplexerClient, lower, upper);

        invokeMxerEvent(event);
    }

    /**
     * Puts an event onto the client's multiplexer, if it has one.
     * @param e The event to invoke
     */
    private void invokeMxerEvent(MultiplexerEvent e) {
        // Events are dropped while the client has no multiplexer, not held for later. Only a debug
        // log records them.
        if (multiplexerClient.getMultiplexer() != null) {
            multiplexerClient.getMultiplexer().enqueueEvent(e);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Should not attempt to send events to the multiplexer before registration or after closing:" +
                        e.toString());
            }
        }
    }
    /**
     * @param reset Reset count
     * @return number of conflated messages
     */
    @Override
    public long getConflationCount(boolean reset) {
        return multiplexerClient.getConflationCount(reset);
    }

    /**
     * @return if messages are conflated or not
     */
    @Override
    public boolean isConflating() {
        return isConflating;
    }

    /**
     * @param conflate true or false
     */
    @Override
    public void setConflation(final boolean conflate)  {
        // Do not fire an event if already set to that on multiplexer thread
        if (isConflating == conflate) {
            return;
        }
        // The cached flag changes even if the event is dropped for lack of a multiplexer. The
        // anonymous event captures the final conflate value for the multiplexer thread.
        isConflating = conflate;
        invokeMxerEvent(new ClientChangeEvent(multiplexerClient) {
            @Override
            protected void changeClient() throws DiffusionException {
                multiplexerClient.getMessageQueue().setConflation(conflate);
            }

            @Override
            public String toString() {
                return "ClientChangeEvent: conflation: "+multiplexerClient.getClientID();
            }
        });
    }

    /**
     * Trim back queues if exceeding reduced thresholds.
     */
    @Override
    public void contractQueue() {
        // The contraction runs on the multiplexer thread against whatever thresholds the queue
        // holds when the event is handled.
        invokeMxerEvent(new ClientChangeEvent(multiplexerClient, false) {
            @Override
            protected void changeClient() throws DiffusionException {
                multiplexerClient.getMessageQueue().contract();
            }

            @Override
            public String toString() {
                return "ClientChangeEvent: contract: "+multiplexerClient.getClientID();
            }
        });
    }

    /**
     * Set maximum message size.
     *
     * @param maximumMessageSize The maximum message size
     */
    @Override
    public void setMaximumMessageSize(final int maximumMessageSize) {
        invokeMxerEvent(new SetMaxMessageSizeEvent(multiplexerClient, maximumMessageSize));
    }

    /**
     * Add a message filter for the client queue.
     *
     * @param topic The topic the filter applies to
     * @param filter The filter to be added
     */
    @Override
    public void addQueueMessageFilter(String topic, MessageFilter filter) {
        invokeMxerEvent(new AddQueueFilterEvent(multiplexerClient, filter, topic));
    }

    /**
     * Remove a message filter for the client queue.
     *
     * @param filter The filter to be removed
     * @return always false, as the removal is done asynchronously
     */
    @Override
    public boolean removeQueueMessageFilter(MessageFilter filter) {
        invokeMxerEvent(new RemoveQueueFilterEvent(multiplexerClient, filter));
        return false;
    }

    /**
     * Throttles a client's queue by message class.
     *
     * @param type the type of throttler
     * @param limit the throttling limit
     * @return A client throttler being used (or null if an unknown type)
     */
    @Override
    public ClientThrottler throttle(
            ClientThrottlerType type,
            int limit) {

        /* Based on the type of throttler, construct a throttler instance */
        Throttler throttler = null;
        // An unrecognised or null type leaves throttler null. In that case no event is queued and
        // the current throttler stays in place.
        if (type == ClientThrottlerType.MESSAGE_INTERVAL) {
            throttler = new MessageIntervalThrottler(multiplexerClient,
                                                     limit);
        } else if (type == ClientThrottlerType.BUFFER_INTERVAL) {
            // The buffer interval throttler is sized from the connection's configured output
            // buffer size, read on the caller's thread.
            throttler = new BufferIntervalThrottler(getOutputBufferSizeConfig(),
                                                    multiplexerClient,
                                                    limit);
        } else if (type == ClientThrottlerType.MESSAGES_PER_SECOND) {
            throttler = new ClientMessagesPerSecondThrottler(multiplexerClient,
                                                     limit);
        } else if (type == ClientThrottlerType.BYTES_PER_SECOND) {
            // This assumes the client's queue is a ClientMessageQueue. Any other queue type throws
            // ClassCastException straight back to the caller.
            throttler = new ClientBytesPerSecondThrottler(multiplexerClient,
                    (ClientMessageQueue) multiplexerClient.getMessageQueue(),
                    limit);
        }

        /*
         * Where a qualified Throttler has been constructed, set it on the
         * client
         */
        if (throttler != null) {
            final Throttler qThrottler = throttler;
            invokeMxerEvent(new SetClientThrottleEvent(multiplexerClient, qThrottler));
            // The cache is updated after queueing, so getThrottler returns the new throttler
            // before the queue applies it.
            queueThrottler = qThrottler;
        }
        /*
         * Return the Throttler being used, or null if none set. Note that
         * it is applied to the client asynchronously.
         */
        return throttler;
    }

    /**
     * @return The size of the outbound buffer, used for buffer interval
     * throttling
     */
    private int getOutputBufferSizeConfig() {
        return multiplexerClient.getClientConnection().getOutputBufferSizeConfig();
    }

    @Override
    public ClientThrottler getThrottler() {
        /* Note: does not interact with playback queue, so simple: */
        return queueThrottler;
    }

    @Override
    public boolean isThrottled() {
        /* Note: does not interact with playback queue, so simple: */
        return queueThrottler != null;
    }

    @Override
    public boolean removeThrottler() {

        // Decided from the cached throttler, not the queue. A removal straight after throttle()
        // therefore still queues a null throttler behind the pending set.
        if (isThrottled()) {
            queueThrottler = null;
            invokeMxerEvent(new SetClientThrottleEvent(multiplexerClient, null));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers the client with a multiplexer, if not already registered.
     */
    @Override
    public void register() {
        // check idempotent
        if (!multiplexerClient.isRegistered()) {
            registerWithClientMutliplexer(multiplexerClient);
        }
    }

    /**
     * Can be overridden in subclasses.
     * @param client Client to register
     */
    protected void registerWithClientMutliplexer(MultiplexerClientImpl client) {
        MultiplexerGovernor.registerWithClientMutliplexer(client);
    }

    /**
     * Extends the client queue to the reconnect maximum queue depth, if one
     * is configured, to keep the connection alive during a reconnect.
     */
    @Override
    public void keepAlive() {
        // A depth of zero or less means no reconnect depth is configured, and the queue is left
        // unchanged.
        int maxQueueDepth = getReconnectMaximumQueueDepth();
        if (maxQueueDepth > 0) {
            invokeMxerEvent(new ExtendQueueEvent(multiplexerClient, maxQueueDepth));
        }
    }

    private int getReconnectMaximumQueueDepth() {
        return multiplexerClient.getClientConnection().getReconnectMaximumQueueDepth();
    }

    @Override
    public void addSubscription(String topicName) {
        invokeMxerEvent(new ClientSubscribeEvent(multiplexerClient, topicName));
    }

    @Override
    public MultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    @Override
    public void sendHandshake(InboundHandshake handshake, boolean reconnect) {
        // The argument order is swapped between this method and the event constructor; reconnect
        // comes before handshake in the event.
        invokeMxerEvent(new ClientHandshakeEvent(multiplexerClient, reconnect, handshake));
    }

}
