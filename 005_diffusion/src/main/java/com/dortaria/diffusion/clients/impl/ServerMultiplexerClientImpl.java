/*
 * Multiplexer side of one session. Most public methods wrap their work in enqueueEvent, so it runs
 * later in the multiplexer thread with the ServerMultiplexerState, and the @MultiplexerOnly fields
 * are changed only there. A selection change updates the scoped selections and the multiplexer's
 * selection index, subscribes or unsubscribes the matching topic nodes, and reports the change to
 * the client callbacks. The multiplexer then calls the on* methods, which send notifications
 * through one-way service references chosen by the connection's client type and protocol version,
 * and queue topic messages in an MQTT, zlib or uncompressed format picked from the channel. For
 * messages to be recovered, onReconnectedRecoverMessages must record its sequence before
 * completeConnection attaches the new channel.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator.OneWayServiceReference;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator.OneWayServiceReferenceFactory;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.mqtt.MQTTTopicMessageFormat;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The multiplexer side of a client session: holds the session's outbound
 * queue and topic selections, and is driven by events run in the thread of
 * its {@link ServerMultiplexer}.
 */
final class ServerMultiplexerClientImpl
    extends AbstractMessageQueueMultiplexerClient<ServerMultiplexer, ServerMultiplexerClientCallbacks>
    implements PackageServerMultiplexerClient, SubscriberMultiplexerState {

    /**
     * Shared by every instance; messageFormat returns it whenever the channel's client type is
     * MQTT.
     */
    private static final TopicMessageFormat MQTT_FORMAT = new MQTTTopicMessageFormat();

    /**
     * The queue also passed to the superclass, kept here with its server type for reconfigure,
     * extend, removeMessagesForTopic and conflation.
     */
    private final ServerOutboundMessageQueue theQueue;

    /** The selections of the session, by scope. */
    @MultiplexerOnly
    private final ScopedTopicSelections theSelections = new ScopedTopicSelections();

    /**
     * Set at once by register and through an event by setSessionMetrics.
     */
    @MultiplexerOnly
    private SessionMetrics theSessionMetrics;

    /** The last message sequence that a reconnecting client has, or -1. */
    @MultiplexerOnly
    private int theRecoverySequence = -1;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer of the client
     * @param callbacks the session the client works for
     * @param queue the outbound queue
     * @param recoveryBufferSize the size of the recovery buffer
     */
    ServerMultiplexerClientImpl(
        ServerMultiplexer multiplexer,
        ServerMultiplexerClientCallbacks callbacks,
        ServerOutboundMessageQueue queue,
        int recoveryBufferSize) {

        super(multiplexer, queue, recoveryBufferSize, callbacks);
        theQueue = queue;
    }

    @Override
    public void register(SessionMetrics listener) {
        // Set in the calling thread before the registration event is queued, so it is in place
        // when register(state) runs.
        theSessionMetrics = listener;
        enqueueEvent((ServerMultiplexerState state) -> register(state));
    }

    @Override
    public void setSessionMetrics(SessionMetrics listener) {
        // The session's counts are moved by the metric collectors that choose its metrics
        enqueueEvent((ServerMultiplexerState state) -> theSessionMetrics = listener);
    }

    @Override
    public ServerMultiplexer getServerMultiplexer() {
        return getMultiplexer();
    }

    @Override
    public OutboundQueueConfiguration getConfiguration() {
        return theQueue.getConfiguration();
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration configuration) {
        // Queue changes run as events, in order with the multiplexer's other work on this queue.
        enqueueEvent((ServerMultiplexerState state) -> theQueue.reconfigure(configuration));
    }

    @Override
    public void extendQueue(int maximumQueueLength) {
        enqueueEvent((ServerMultiplexerState state) -> theQueue.extend(maximumQueueLength));
    }

    @Override
    public void setMessageChannelBusy() {
        enqueueEvent((ServerMultiplexerState state) -> {
            // With no channel attached the event does nothing.
            final MessageChannel channel = getMessageChannel();
            if (channel != null) {
                channel.setBusy();
            }
        });
    }

    @Override
    public void setMessageChanelReadyToSend() {
        enqueueEvent((ServerMultiplexerState state) -> {
            final MessageChannel channel = getMessageChannel();
            if (channel != null) {
                channel.setReadyToSend();
                // Queues this client for processing so that messages waiting in its queue get
                // written now that the channel can send.
                state.queueForProcessing(this);
            }
        });
    }

    @Override
    public void setLastPollRequest(
        HTTPMessageChannel httpMessageChannel,
        NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest theHTTPRequest) {

        enqueueEvent((ServerMultiplexerState state) -> {
            httpMessageChannel.setLastPollRequest(networkChannel, theHTTPRequest);
            // Reached only after this client has been unregistered.
            if (!isRegistered()) {
                // The session closed with no poll to carry its abort: this poll carries it
                theQueue.queue(AbortNotificationMessage.INSTANCE);
                // Sent at once through the poll just set, rather than waiting for the
                // multiplexer's processing pass.
                httpMessageChannel.sendMessages(state, this, state.getLastTime(), this);
            }
            // Queued for processing in both cases, so the new poll can carry any waiting messages.
            state.queueForProcessing(this);
        });
    }

    @Override
    public void messageSendComplete(
        MessageChannelListener.SendResult success,
        int messageId,
        int queueLength,
        int pendingCount) {

        // Nothing more can be written to an aborted channel
        if (success == MessageChannelListener.SendResult.ABORT) {
            // The runnable is empty: nothing further is needed once the channel is closed.
            closeMessageChannelAndUnregister(() -> { });
        }
    }

    @Override
    protected void doUnregister(MultiplexerState state) {
        super.doUnregister(state);
        // The superclass unregisters first; only then is the session checked.
        if (getInternalClient().isAwaitingReconnection()) {
            // Only its queue's overflow unregisters a session awaiting reconnection, whose closed channel tells no one
            dispatchInNonMultiplexerThread(() ->
                getInternalClient().close(ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED, null));
        }
    }

    @Override
    public void sendMessage(Message message) {
        // Whether the message was accepted is not passed back to the caller.
        enqueueEvent((ServerMultiplexerState state) -> sendMessage(state, message));
    }

    @Override
    public void completeConnection(MessageChannel channel, ByteBuffer initialData) {
        enqueueEvent((ServerMultiplexerState state) -> {
            // Written as a response before the channel is attached to this client, so it reaches
            // the channel ahead of anything from the queue.
            if (initialData != null) {
                channel.writeResponse(initialData, state.getDirectByteBufferPool(), this);
            }
            setMessageChannel(state, channel);
            // -1 means no reconnection is waiting to recover messages.
            if (theRecoverySequence >= 0) {
                // What the client missed goes first on the new channel; a failed recovery closes it
                recoverMessages(state, theRecoverySequence);
                // Reset so that a later channel does not recover the same messages again.
                theRecoverySequence = -1;
                setMessageChannel(state, getMessageChannel());
            }
        });
    }

    @Override
    public void unregisterAndSendAbort(Message message) {
        enqueueEvent((ServerMultiplexerState state) -> {
            final MessageChannel channel = getMessageChannel();
            // With no channel, or one whose output is closed, nothing is sent, but the session is
            // still unregistered below.
            if (channel != null && channel.isOutputOpen()) {
                // The message is written before the channel closes
                if (sendMessage(state, message) && channel.prepareToSend()) {
                    sendMessages(state, state.getLastTime());
                }
                // An HTTP channel closes after sending the abort: if no poll can carry it now, the next poll does
                if (!(channel instanceof HTTPMessageChannel)) {
                    channel.closeOutbound(
                        MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                        this,
                        state.getDirectByteBufferPool());
                }
            }
            // Runs in every case, after any abort has been sent.
            unregister(state);
        });
    }

    @Override
    public void onReconnectedRecoverMessages(int lastDataSent) {
        // Recovered when the reconnection's channel is set
        enqueueEvent((ServerMultiplexerState state) -> theRecoverySequence = lastDataSent);
    }

    @Override
    public void reevaluateSubscriptions(AuthenticatedPrincipal principal) {
        enqueueEvent((ServerMultiplexerState state) -> state.reevaluateSubscriptions(this, principal));
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean isUnsubscribedRemotely) {
        enqueueEvent((ServerMultiplexerState state) ->
            state.setRemoteTopicRemovalState(this, topic, isUnsubscribedRemotely));
    }

    @Override
    public void removeTopicNotificationListener(ConversationId conversationId) {
        enqueueEvent((ServerMultiplexerState state) ->
            state.getTopicNotificationSelections().removeAllSelections(this, conversationId));
    }

    @Override
    public void addTopicNotificationSelection(ConversationId conversationId, InternalTopicSelector selector) {
        enqueueEvent((ServerMultiplexerState state) -> {
            // The selection is recorded before existing topics are reported, so topics added
            // afterwards are matched by it as well.
            state.getTopicNotificationSelections().add(this, conversationId, selector);
            // Topics that exist already are reported as selected
            for (Topic topic : state.getTopicTree().selectTopicsUnordered(selector)) {
                onTopicNotificationEvent(state, conversationId, topic, NotificationType.SELECTED);
            }
        });
    }

    @Override
    public void removeTopicNotificationSelection(ConversationId id, InternalTopicSelector selector) {
        enqueueEvent((ServerMultiplexerState state) ->
            state.getTopicNotificationSelections().remove(this, id, selector));
    }

    @Override
    public void addSelection(
        InternalTopicSelector selector,
        String serversPseudonym,
        MissingTopicNotifierFactory notificationServices,
        Runnable onComplete) {

        // The empty string is the scope used when none is given.
        addSelection("", selector, serversPseudonym, notificationServices, onComplete);
    }

    @Override
    public void addSelection(
        String scope,
        InternalTopicSelector selector,
        String serversPseudonym,
        MissingTopicNotifierFactory notificationServices,
        Runnable onComplete) {

        enqueueEvent((ServerMultiplexerState state) -> {
            try {
                // The two callbacks keep the multiplexer's selection index in step as the scoped
                // selections replace or add selectors.
                theSelections.add(
                    scope,
                    selector,
                    p -> state.removeFromSelectionIndex(this, p),
                    p -> state.addToSelectionIndex(this, p),
                    state.getInternedTopicSelections());

                // Session paths are selected by their nodes as well as topics by theirs
                final List<IdentifiedTopicNode> topics = new ArrayList<>();
                // Matches are collected first so that the empty check below can tell whether any
                // topic matched.
                selector.selectFromUnordered(state.getTopicTree(), IdentifiedTopicNode.class, topics::add);
                for (IdentifiedTopicNode topic : topics) {
                    state.addSubscription(this, topic);
                }
                getClientCallbacks().onSelection(scope, selector, TopicSelection.Type.SELECT);

                // A missing topic notification is raised only when nothing matched and a factory
                // was given; the session's own ID is passed in both ID positions.
                if (topics.isEmpty() && notificationServices != null) {
                    final InternalClient client = getInternalClient();
                    final MissingTopicNotifier notifier = notificationServices.create(
                        client.getSessionId(), client.getSessionId(), selector,
                        state.getTopicTree()::selectTopicsUnordered);
                    // If create returns null, nobody is notified.
                    if (notifier != null) {
                        notifier.notify(
                            selector,
                            client.getSessionProperties().getAllProperties(),
                            Collections.singletonList(serversPseudonym),
                            Collections.singletonList(getClientCallbacks().getServerInstance()));
                    }
                }
            }
            finally {
                // Runs even if an earlier step throws, so whoever waits on onComplete is always
                // released.
                onComplete.run();
            }
        });
    }

    @Override
    public void removeSelection(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason) {
        enqueueEvent((ServerMultiplexerState state) -> {
            // Every topic node selected by the result of remove is unsubscribed with the given
            // reason.
            theSelections.remove(
                scope,
                selector,
                p -> state.removeFromSelectionIndex(this, p),
                state.getInternedTopicSelections())
                .selectFrom(state.getTopicTree(), IdentifiedTopicNode.class, t -> state.removeSubscription(this, t, reason));
            // Reported as deselected even when the scope did not hold the selector.
            getClientCallbacks().onSelection(scope, selector, TopicSelection.Type.DESELECT);
        });
    }

    @Override
    public void removeSelectionFromAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason) {
        enqueueEvent((ServerMultiplexerState state) -> {
            // Subscriptions are looked at only if some scope held the selector.
            if (theSelections.removeFromAllScopes(
                selector,
                p -> state.removeFromSelectionIndex(this, p),
                state.getInternedTopicSelections())) {

                final List<IdentifiedTopicNode> topics = new ArrayList<>();
                selector.selectFromUnordered(state.getTopicTree(), IdentifiedTopicNode.class, topics::add);
                for (IdentifiedTopicNode topic : topics) {
                    // A topic still matched by any remaining selection in any scope keeps its
                    // subscription. For example, if topics x and y both match the removed selector
                    // and x also matches another selection, only y is unsubscribed.
                    if (!theSelections.selects(topic.getPath(), SelectionCache.NO_CACHE)) {
                        state.removeSubscription(this, topic, reason);
                    }
                }
            }
            // Called whether or not anything was removed.
            getClientCallbacks().onRemoveSelectionFromAllScopes(selector);
        });
    }

    @Override
    public void recoverSelections(ScopedTopicSelections topicSelectionsFromReplica) {
        enqueueEvent((ServerMultiplexerState state) -> {
            // Recovered selections are added to the selection index as they are merged in.
            theSelections.recoverSelections(
                topicSelectionsFromReplica,
                state.getInternedTopicSelections(),
                p -> state.addToSelectionIndex(this, p));
            // Every topic the merged selections now select is subscribed, including topics the
            // session already held.
            for (Topic topic : theSelections.selectFrom(state.getTopicTree(), Topic.class)) {
                state.addSubscription(this, topic);
            }
        });
    }

    @Override
    public CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        // The future is completed in the multiplexer thread, so the caller must not wait on it
        // from that thread.
        final CompletableFuture<Map<String, List<InternalTopicSelection>>> result = new CompletableFuture<>();
        enqueueEvent((ServerMultiplexerState state) -> {
            final Map<String, List<InternalTopicSelection>> selections = new HashMap<>();
            // Each scope's selections are converted into a new map, so the caller gets a copy
            // rather than the live selections.
            theSelections.getTopicSelections().forEach((scope, s) -> selections.put(scope, s.toTopicSelectionList()));
            result.complete(selections);
        });
        return result;
    }

    @Override
    public InternalClient getInternalClient() {
        return getClientCallbacks().getInternalClient();
    }

    @Override
    public ScopedTopicSelections getScopedTopicSelections() {
        // Returns the live selections, not a copy.
        return theSelections;
    }

    @Override
    public boolean selects(String path, SelectionCache notifyingTopic) {
        return theSelections.selects(path, notifyingTopic);
    }

    @Override
    public boolean isRemoteServerClient() {
        return getInternalClient().isRemoteServerClient();
    }

    @Override
    public void onSubscribe(
        ServerMultiplexerState server,
        MessageMultiplexerTopic topic,
        InternalTopicSpecification<?> specification,
        TopicLoadMessages topicLoadMessages) {

        final OneWayServiceReference<TopicSpecificationInfo> reference =
            referenceFor(server.getNotifySubscriptionReferenceFactory());
        // When a reference exists, the subscription is announced and the topic's subscription
        // messages follow. With no reference, the method returns for a missing channel or a
        // non-MQTT connection; only an MQTT connection goes on to get the subscription messages.
        if (reference != null) {
            reference.sendOneWay(
                m -> sendMessage(server, m),
                new TopicSpecificationInfo(topic.getTopicId(), topic.getPath(), specification),
                specification.getTopicPriority());
        }
        else if (getMessageChannel() == null || !isMQTT(getMessageChannel().getConnectionInfo())) {
            // An MQTT session needs no notification: its PUBLISH packets name the topic
            return;
        }
        topicLoadMessages.forEach(
            TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES,
            source -> sendTopicMessage(server, source));
    }

    @Override
    public void onUnsubscribe(
        ServerMultiplexerState server,
        MessageMultiplexerTopic topic,
        Topics.UnsubscribeReason reason) {

        // For any other reason, messages already queued for the topic are dropped.
        if (reason != Topics.UnsubscribeReason.REMOVAL) {
            // The subscribers of a removed topic get the values published before its removal
            theQueue.removeMessagesForTopic(topic.getTopicId());
        }
        final OneWayServiceReference<UnsubscriptionNotification> reference =
            referenceFor(server.getNotifyUnsubscriptionReferenceFactory());
        // No unsubscription notice is sent when there is no channel or the connection is MQTT.
        if (reference != null) {
            reference.sendOneWay(
                m -> sendMessage(server, m),
                new UnsubscriptionNotification(topic.getTopicId(), reason));
        }
    }

    @Override
    public void onTopicNotificationEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        NotificationType notification) {

        final OneWayServiceReference<TopicNotificationEvent> reference =
            referenceFor(server.getTopicNotificationEventReferenceFactory());
        if (reference != null) {
            reference.sendOneWay(
                m -> sendMessage(server, m),
                new TopicNotificationEvent(conversationId, topic.getPath(), notification, topic.getTopicSpecification()));
        }
    }

    @Override
    public void onTopicDescendantEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        NotificationType notification) {

        final OneWayServiceReference<TopicDescendantEvent> reference =
            referenceFor(server.getTopicDescendantEventReferenceFactory());
        if (reference != null) {
            reference.sendOneWay(
                m -> sendMessage(server, m),
                new TopicDescendantEvent(conversationId, topic.getPath(), notification));
        }
    }

    @Override
    public boolean sendTopicMessage(ServerMultiplexerState multiplexer, TopicMessageSource topicMessageSource) {
        // The message is built in the format for this connection, so the same source can yield
        // MQTT, zlib or uncompressed bytes for different sessions.
        return sendMessage(multiplexer, topicMessageSource.messageFor(messageFormat(multiplexer)));
    }

    @Override
    public boolean conflateMessage(
        ServerMultiplexerState server,
        TopicMessageSource topicMessageSource,
        Supplier<TopicMessageSource> deltaSourceSupplier) {

        // An unregistered client queues nothing.
        if (!isRegistered()) {
            return false;
        }
        final TopicMessageFormat format = messageFormat(server);
        // Either merges the new message with a queued one for the same topic or queues it as
        // usual; the delta supplier is passed in for conflateOrQueue to use.
        final OutboundMessageQueue.QueueResult result = ConflationUtilities.conflateOrQueue(
            theQueue,
            topicMessageSource.messageFor(format),
            deltaSourceSupplier,
            format);
        if (result == OutboundMessageQueue.QueueResult.ACCEPTED) {
            // Queued for processing so the accepted message gets written.
            server.queueForProcessing(this);
            return true;
        }
        // The queue has no room: fall back to the ordinary path, which recovers or closes
        return sendTopicMessage(server, topicMessageSource);
    }

    /**
     * The reference for a one way service on this client's connection, or
     * null if it has no channel or is an MQTT connection, which carries MQTT packets only.
     */
    private <C> OneWayServiceReference<C> referenceFor(OneWayServiceReferenceFactory<C> factory) {
        final MessageChannel channel = getMessageChannel();
        // Both cases give null, which the callers read as "send no notification".
        if (channel == null || isMQTT(channel.getConnectionInfo())) {
            return null;
        }
        final ConnectionInfo info = channel.getConnectionInfo();
        return factory.referenceFor(clientType(info), info.getProtocolVersion());
    }

    /**
     * The format that topic messages take on this client's connection.
     */
    @MultiplexerOnly
    private TopicMessageFormat messageFormat(ServerMultiplexerState state) {
        final MessageChannel channel = getMessageChannel();
        if (channel == null) {
            // Without a channel, messages are built uncompressed.
            return TopicMessageFormat.UNCOMPRESSED_FORMAT;
        }
        final ConnectionInfo info = channel.getConnectionInfo();
        if (ClientType.MQTT.equals(clientType(info))) {
            return MQTT_FORMAT;
        }
        // zlib is used only when the connection reports that it can compress.
        return info.getCapabilities().canCompress()
            ? state.getZlibMessageFormat()
            : TopicMessageFormat.UNCOMPRESSED_FORMAT;
    }

    private static ClientType clientType(ConnectionInfo info) {
        return info.getConnectionType().getClientType();
    }

    private static boolean isMQTT(ConnectionInfo info) {
        return ClientType.MQTT.equals(clientType(info));
    }
}
