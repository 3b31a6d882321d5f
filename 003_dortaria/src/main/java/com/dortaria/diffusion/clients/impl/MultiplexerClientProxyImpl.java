/*
 * Gives callers a handle on one multiplexed client whose queue and connection changes are not
 * applied directly. Instead, each change is packaged as an event and handed to the multiplexer the
 * client is assigned to. The constructor builds the client, registers it with the manager, and
 * copies the queue's size limit, thresholds, conflation flag and throttler into fields. The
 * getters answer from those copies, while the matching setters update the copy first and then
 * enqueue an event that applies the change to the real queue. Each nested event class carries the
 * values it needs and does its work in handleEvent or changeClient when the multiplexer runs it.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.clients.MultiplexerClientImpl;
import com.dortaria.diffusion.clients.MultiplexerClientProxy;
import com.dortaria.diffusion.clients.OutboundClientConnection;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicMessageSelector;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.events.ClientChangeEvent;
import com.dortaria.diffusion.multiplexer.events.ClientNotifyCloseEvent;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.multiplexer.events.ClientSubscribeEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.BufferIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.ClientBytesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.ClientMessagesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.MessageIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.Throttler;
import com.dortaria.diffusion.time.TimeSource;

import java.util.List;
import java.util.ListIterator;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MultiplexerClientProxyImpl
        implements MultiplexerClientProxy {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerClientProxyImpl.class);

    /**
     * The wrapped client; every event built here targets this one instance, and
     * getMultiplexerClient hands it out.
     */
    private final MultiplexerClientImpl multiplexerClient;

    /**
     * Cached copy of the queue limit, seeded in the constructor and overwritten by
     * setMaximumQueueSize before its event runs, so getMaximumQueueSize can return a value the
     * queue has not yet applied.
     */
    private int maximumQueueSize;

    /**
     * Cached thresholds, changed only after OutboundMessageQueue.validateThresholds has been
     * called on the new pair in setThresholds.
     */
    private int lowerThreshold;

    private int upperThreshold;

    /**
     * Cached conflation flag; setConflation compares against it and enqueues nothing when the
     * value is unchanged.
     */
    private boolean isConflating;

    /**
     * The throttler last installed through throttle, or the queue's own at construction; null
     * means unthrottled, which is what isThrottled and removeThrottler test.
     */
    @SuppressWarnings("PMD.SingularField")
    private Throttler queueThrottler;

    @Immutable
    private static final class CompleteConnectionEvent implements MultiplexerEvent {
        private final MultiplexerClientImpl multiplexerClient;
        private final MessageChannel messageChannel;
        private final int maximumMessageSize;
        private final ConnectionResponse connectionResponse;
        private final InboundHandshake handshake;

        CompleteConnectionEvent(
                MultiplexerClientImpl multiplexerClient,
                MessageChannel messageChannel,
                int maximumMessageSize,
                InboundHandshake handshake,
                ConnectionResponse response) {
            this.multiplexerClient = multiplexerClient;
            this.messageChannel = messageChannel;
            this.maximumMessageSize = maximumMessageSize;
            connectionResponse = response;
            this.handshake = handshake;
        }

        @Override
        public void handleEvent(
                Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientPostProcessingBucket) {
            multiplexerClient.setMessageChannel(messageChannel);
            multiplexerClient.getMessageQueue().setMaximumMessageSize(maximumMessageSize);

            // A failed handshake closes the client with INTERNAL_ERROR but does not skip the step
            // that follows.
            try {
                handshake.complete(connectionResponse);
            } catch (ConnectionException e) {
                multiplexerClient.triggerClose(ClientCloseReason.INTERNAL_ERROR, e);
            }

            // The client is added to the post-processing bucket whether or not the handshake
            // succeeded.
            clientPostProcessingBucket.add(multiplexerClient);
        }
    }

    @Immutable
    private static final class RequeueMessagesEvent implements MultiplexerEvent {
        private final MultiplexerClientImpl multiplexerClient;
        private final List<? extends Message> messages;

        RequeueMessagesEvent(MultiplexerClientImpl multiplexerClient, List<? extends Message> messages) {
            this.messages = messages;
            this.multiplexerClient = multiplexerClient;
        }

        @Override
        public void handleEvent(Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientBucket) {
            // The iterator starts past the end and walks backwards, so the last message in the
            // list is requeued first and the first message last. Each element is cast to
            // ChannelMessage, so any other Message type fails with a ClassCastException.
            ListIterator<? extends Message> i = messages.listIterator(messages.size());
            while (i.hasPrevious()) {
                Message message = i.previous();
                multiplexerClient.requeueMessage((ChannelMessage) message);
            }

            // Runs once, after every message is back in the queue, rather than once per message.
            multiplexerClient.getMessageQueue().contract();

            clientBucket.add(multiplexerClient);
        }
    }

    @Immutable
    private static final class SendServerPingEvent implements MultiplexerEvent {
        private final long creationTime;
        private final MessagingMultiplexerClient multiplexerClient;
        private final TimeSource timeSource;

        SendServerPingEvent(MessagingMultiplexerClient multiplexerClient, long creationTime, TimeSource timeSource) {
            this.multiplexerClient = multiplexerClient;
            this.creationTime = creationTime;
            this.timeSource = timeSource;
        }

        @Override
        public void handleEvent(Multiplexer theMultiplexer,
                Bucket<MultiplexerClient> clientBucket) {

            ServerPingMessageImpl ping = null;
            try {
                // The size recorded is measured when the event runs on the multiplexer, not when
                // serverPingResponse was called.
                ping = new ServerPingMessageImpl(creationTime, multiplexerClient.getMessageQueue().size(), timeSource);
                ping.setLocked(true);
            } catch (MessageException ex) {
                // If the ping cannot be built, the client is closed with INTERNAL_ERROR and the
                // method returns before queuing anything or touching the bucket.
                multiplexerClient.triggerClose(ClientCloseReason.INTERNAL_ERROR, ex);
                return;
            }

            multiplexerClient.queueMessage(ping, MessagePriority.HIGH);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Server ping queued for:" + multiplexerClient);
            }

            // The bucket may be null; then the ping is still queued but no client is added.
            if (clientBucket != null) {
                clientBucket.add(multiplexerClient);
            }
        }
    }

    /**
     * Grows the queue to maxQueueDepth; keepAlive creates this event only for positive depths.
     */
    private static final class ExtendQueueEvent extends ClientChangeEvent {
        private final int maxQueueDepth;

        ExtendQueueEvent(MessagingMultiplexerClient multiplexerClient, int maxQueueDepth) {
            super(multiplexerClient);
            this.maxQueueDepth = maxQueueDepth;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().extend(maxQueueDepth);
        }

        @Override
        public String toString() {
            return "ExtendQueueEvent: " + multiplexerClient;
        }
    }

    private static final class ClientUnsubscribeEvent extends ClientChangeEvent {
        private final String topicName;
        /**
         * This logger shadows the outer LOG, so trace output from this event is filed under the
         * nested class.
         */
        private static final Logger LOG = LoggerFactory.getLogger(ClientUnsubscribeEvent.class);

        ClientUnsubscribeEvent(MessagingMultiplexerClient multiplexerClient, String topicName) {
            super(multiplexerClient, true);
            this.topicName = topicName;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            // Queued messages for the topic are purged before the multiplexer unsubscribes the
            // client; numberRemoved counts them and is logged only when nonzero.
            int numberRemoved = multiplexerClient.getMessageQueue().remove(new TopicMessageSelector(topicName));
            if (numberRemoved > 0) {
                LOG.trace("Unsubscription of '{}' from Topic '{}' caused removal of {} queued messages.",
                        this,
                        topicName,
                        numberRemoved);
            }

            multiplexerClient.getMultiplexer().unsubscribeClient(multiplexerClient, topicName);
        }

        @Override
        public String toString() {
            return "ClientUnsubscribeEvent: " + multiplexerClient;
        }
    }

    private static final class SetQueueThresholdsEvent extends ClientChangeEvent {
        private final int lower;
        private final int upper;

        SetQueueThresholdsEvent(MessagingMultiplexerClient multiplexerClient, int lower, int upper) {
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
            return "SetQueueThresholdsEvent: " + multiplexerClient;
        }
    }

    private static final class SetMaximumQueueSizeEvent extends ClientChangeEvent {
        private final int maximumQueueSize;

        SetMaximumQueueSizeEvent(MessagingMultiplexerClient multiplexerClient, int maximumQueueSize) {
            super(multiplexerClient);
            this.maximumQueueSize = maximumQueueSize;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().setMaximumQueueSize(maximumQueueSize);
        }

        @Override
        public String toString() {
            return "SetMaximumQueueSizeEvent: " + multiplexerClient;
        }
    }

    private static final class RemoveQueueFilterEvent extends ClientChangeEvent {
        private final MessageFilter filter;

        RemoveQueueFilterEvent(MessagingMultiplexerClient multiplexerClient, MessageFilter filter) {
            super(multiplexerClient, false);
            this.filter = filter;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().removeMessageFilter(filter);
        }

        @Override
        public String toString() {
            return "RemoveQueueFilterEvent: " + multiplexerClient;
        }
    }

    /**
     * Installs a throttler on the queue; removeThrottler sends this event with null.
     */
    private static final class SetClientThrottleEvent extends ClientChangeEvent {
        private final Throttler throttle;

        SetClientThrottleEvent(MessagingMultiplexerClient multiplexerClient, Throttler throttle) {
            super(multiplexerClient, true);
            this.throttle = throttle;
        }

        @Override
        protected void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().setThrottler(throttle);
        }

        @Override
        public String toString() {
            return "SetClientThrottleEvent: " + multiplexerClient;
        }
    }

    /**
     * Adds a filter scoped to one topic on the queue.
     */
    private static final class AddQueueFilterEvent extends ClientChangeEvent {
        private final MessageFilter filter;
        private final String topic;

        AddQueueFilterEvent(MessagingMultiplexerClient multiplexerClient, MessageFilter filter, String topic) {
            super(multiplexerClient);
            this.filter = filter;
            this.topic = topic;
        }

        @Override
        public void changeClient() throws DiffusionException {
            multiplexerClient.getMessageQueue().addMessageFilter(topic, filter);
        }

        @Override
        public String toString() {
            return "AddQueueFilterEvent: " + multiplexerClient;
        }
    }

    /**
     * Registration with the manager happens before the fields are cached. The cached values come
     * from the messageQueue argument, the same object passed to the new client's constructor.
     */
    MultiplexerClientProxyImpl(OutboundClientConnection outboundConnection,
            OutboundMessageQueue messageQueue,
            MultiplexerManager manager) {
        this.multiplexerClient = new MultiplexerClientImpl(outboundConnection, messageQueue);
        manager.registerClient(this.multiplexerClient);

        this.maximumQueueSize = messageQueue.getMaximumQueueSize();
        this.lowerThreshold = messageQueue.getLowerThreshold();
        this.upperThreshold = messageQueue.getUpperThreshold();

        this.isConflating = messageQueue.isConflating();

        this.queueThrottler = messageQueue.getThrottler();
    }

    @Override
    public void wakeup() {
        // Skipped when the client has no multiplexer.
        Multiplexer multiplexer = multiplexerClient.getMultiplexer();
        if (multiplexer != null) {
            multiplexer.wakeup(multiplexerClient);
        }
    }

    @Override
    public String toString() {
        return "Proxy for[" + multiplexerClient + "]";
    }

    @Override
    public void sendMessage(Message message, MessagePriority priority) {
        invokeMxerEvent(new ClientSendMessageEvent(multiplexerClient, message, priority));
    }

    @Override
    public void requeueMessages(List<? extends Message> messages) {
        invokeMxerEvent(new RequeueMessagesEvent(multiplexerClient, messages));
    }

    @Override
    public void removeSubscription(String topicname) {
        invokeMxerEvent(new ClientUnsubscribeEvent(multiplexerClient, topicname));
    }

    @Override
    public void notifyClose() {
        invokeMxerEvent(new ClientNotifyCloseEvent(multiplexerClient));
    }

    @Override
    public void serverPingResponse(long creationTime, TimeSource timeSource) {
        invokeMxerEvent(new SendServerPingEvent(multiplexerClient, creationTime, timeSource));
    }

    @Override
    public void setMaximumQueueSize(int maximumQueueSize) {
        // The cached limit changes at once, even when no multiplexer is there to receive the
        // event.
        this.maximumQueueSize = maximumQueueSize;
        invokeMxerEvent(new SetMaximumQueueSizeEvent(multiplexerClient, maximumQueueSize));
    }

    @Override
    public int getCurrentQueueSize() {
        return this.multiplexerClient.getCurrentQueueSize();
    }

    @Override
    public int getLargestQueueSize() {
        return this.multiplexerClient.getLargestQueueSize();
    }

    @Override
    public int getMaximumQueueSize() {
        return this.maximumQueueSize;
    }

    @Override
    public int getLowerThreshold() {
        return this.lowerThreshold;
    }

    @Override
    public int getUpperThreshold() {
        return this.upperThreshold;
    }

    @Override
    public void setThresholds(int lower, int upper) throws DiffusionException {
        // If validation throws, neither cached threshold changes and no event is queued.
        OutboundMessageQueue.validateThresholds(lower, upper);
        this.lowerThreshold = lower;
        this.upperThreshold = upper;
        MultiplexerEvent event = new SetQueueThresholdsEvent(multiplexerClient, lower, upper);
        invokeMxerEvent(event);
    }

    /**
     * Central hand-off for every change: the event is enqueued on the client's multiplexer, or
     * dropped with no error to the caller when getMultiplexer returns null.
     */
    private void invokeMxerEvent(MultiplexerEvent event) {
        Multiplexer multiplexer = multiplexerClient.getMultiplexer();
        if (multiplexer != null) {
            multiplexer.enqueueEvent(event);
        }
    }

    @Override
    public long getConflationCount(boolean reset) {
        return multiplexerClient.getMessageQueue().getConflationCount(reset);
    }

    @Override
    public boolean isConflating() {
        return isConflating;
    }

    @Override
    public void setConflation(boolean conflate) {
        // Returning early on an unchanged flag avoids a no-op event; for example, calling
        // setConflation(true) twice enqueues only one event.
        if (this.isConflating == conflate) {
            return;
        }

        this.isConflating = conflate;

        // The anonymous event captures conflate, the new value, rather than reading the field when
        // it runs.
        invokeMxerEvent(new ClientChangeEvent(multiplexerClient) {
            @Override
            protected void changeClient() throws DiffusionException {
                multiplexerClient.getMessageQueue().setConflation(conflate);
            }

            @Override
            public String toString() {
                return "ClientChangeEvent: conflation: " + multiplexerClient;
            }
        });
    }

    @Override
    public void addQueueMessageFilter(String topic, MessageFilter filter) {
        invokeMxerEvent(new AddQueueFilterEvent(multiplexerClient, filter, topic));
    }

    @Override
    public boolean removeQueueMessageFilter(MessageFilter filter) {
        invokeMxerEvent(new RemoveQueueFilterEvent(multiplexerClient, filter));
        return false;
    }

    @Override
    public ClientThrottler throttle(ClientThrottlerType type, int limit, int outputBufferSize) {
        // Each known type builds its own throttler around the client; outputBufferSize is used
        // only by BUFFER_INTERVAL, and the queue only by BYTES_PER_SECOND. An unmatched type
        // leaves qThrottler null, so nothing is queued, the current throttler stays, and null is
        // returned.
        Throttler qThrottler = null;
        if (type == ClientThrottlerType.MESSAGE_INTERVAL) {
            qThrottler = new MessageIntervalThrottler(multiplexerClient, limit);
        } else if (type == ClientThrottlerType.BUFFER_INTERVAL) {
            qThrottler = new BufferIntervalThrottler(outputBufferSize, multiplexerClient, limit);
        } else if (type == ClientThrottlerType.MESSAGES_PER_SECOND) {
            qThrottler = new ClientMessagesPerSecondThrottler(multiplexerClient, limit);
        } else if (type == ClientThrottlerType.BYTES_PER_SECOND) {
            qThrottler =
                    new ClientBytesPerSecondThrottler(multiplexerClient, multiplexerClient.getMessageQueue(), limit);
        }
        if (qThrottler != null) {
            final Throttler qThrottler2 = qThrottler;
            invokeMxerEvent(new SetClientThrottleEvent(multiplexerClient, qThrottler2));
            // The cached throttler is updated after the event is handed off, so it changes even
            // when no multiplexer took the event.
            queueThrottler = qThrottler;
        }
        return qThrottler;
    }

    @Override
    public Throttler getThrottler() {
        return queueThrottler;
    }

    @Override
    public boolean isThrottled() {
        return queueThrottler != null;
    }

    @Override
    public boolean removeThrottler() {
        // Only an installed throttler is cleared, and the event passes null to setThrottler on the
        // queue; when nothing was installed the method returns false with no event.
        if (isThrottled()) {
            queueThrottler = null;
            invokeMxerEvent(new SetClientThrottleEvent(multiplexerClient, null));
            return true;
        }
        return false;
    }

    @Override
    public void keepAlive(int maxQueueDepth) {
        // Zero or negative depths are ignored and produce no event.
        if (maxQueueDepth > 0) {
            invokeMxerEvent(new ExtendQueueEvent(multiplexerClient, maxQueueDepth));
        }
    }

    @Override
    public void addSubscription(String topicName) {
        invokeMxerEvent(new ClientSubscribeEvent(multiplexerClient, topicName));
    }

    @Override
    public MessagingMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    @Override
    public void completeConnection(
            MessageChannel messageChannel,
            int maximumMessageSize,
            InboundHandshake handshake,
            ConnectionResponse response) {
        // The whole connection completion is deferred to the multiplexer; nothing is applied to
        // the client here.
        invokeMxerEvent(new CompleteConnectionEvent(multiplexerClient,
                messageChannel,
                maximumMessageSize,
                handshake,
                response));
    }

}
