package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Interface to the {@link MultiplexerClient} package for client sessions outside of it.
 *
 */
interface PackageServerMultiplexerClient extends MessageQueueMultiplexerClient {

    /**
     * @return the outbound queue configuration.
     */
    OutboundQueueConfiguration getConfiguration();

    /**
     * Reconfigures the outbound queue.
     *
     * @param configuration the new configuration.
     */
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * Extends the queue.
     *
     * @param maximumQueueLength the maximum queue length
     */
    void extendQueue(int maximumQueueLength);

    /**
     * Marks the message channel as busy.
     */
    void setMessageChannelBusy();

    /**
     * Marks the message channel as ready to send.
     */
    void setMessageChanelReadyToSend();

    /**
     * Removes a listener for topic notifications.
     *
     * @param conversationId the conversation ID.
     */
    void removeTopicNotificationListener(ConversationId conversationId);

    /**
     * Adds a topic notification selection for the provided conversationId.
     *
     * @param conversationId the conversationId that the client is listening for
     * @param selector the selector to notify on.
     */
    void addTopicNotificationSelection(ConversationId conversationId, InternalTopicSelector selector);

    /**
     * Removes a topic notification selection.
     *
     * @param id the ID registered previously.
     * @param selector the selector to remove.
     */
    void removeTopicNotificationSelection(ConversationId id, InternalTopicSelector selector);

    /**
     * Method to inform the client of a change in its subscriptions.
     *
     * @param selector the selection added
     * @param notificationServices handlers for this topic selector
     * @param serversPseudonym the server-specific pseudonym
     * @param onComplete invoked when the topic tree update has been done
     */
    void addSelection(
        InternalTopicSelector selector,
        String serversPseudonym,
        MissingTopicNotifierFactory notificationServices,
        Runnable onComplete);

    /**
     * Adds a selection in a scope.
     *
     * @param scope the selector scope
     * @param selector the selection added
     * @param serversPseudonym the server-specific pseudonym
     * @param notificationServices handlers for this topic selector
     * @param onComplete invoked when the topic tree update has been done
     */
    void addSelection(
        String scope,
        InternalTopicSelector selector,
        String serversPseudonym,
        MissingTopicNotifierFactory notificationServices,
        Runnable onComplete);

    /**
     * Called when the client's subscriptions changed by filter.
     *
     * @param selector the selection that changed
     * @param scope the selector scope
     * @param reason un-subscribe reason
     */
    void removeSelection(InternalTopicSelector selector, String scope,
        Topics.UnsubscribeReason reason);

    /**
     * Removes the given selector from all scopes.
     *
     * @param selector the selector to unsubscribe from.
     * @param reason the reason for the un-subscriptions
     */
    void removeSelectionFromAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason);

    /**
     * Recover the selections.
     *
     * @param topicSelectionsFromReplica selections from the replica to be merged with the recovered state.
     */
    void recoverSelections(final ScopedTopicSelections topicSelectionsFromReplica);

    /**
     * Gets a description of the current topic selections for this multiplexer.
     * @return Topic selections, keyed by scope.
     */
    CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections();

    /**
     * Sends a message to the client.
     * @param message a message to send to the client.
     */
    void sendMessage(Message message);

    /**
     * Recover the sent messages.
     *
     * @param lastDataSent the highest received message ID from the client.
     */
    void onReconnectedRecoverMessages(int lastDataSent);

    /**
     * Registers session metrics.
     *
     * @param listener the session metrics.
     */
    void register(SessionMetrics listener);

    /**
     * Completes the connection.
     *
     * @param channel the channel.
     * @param initialData any initial data from the connector.
     */
    void completeConnection(MessageChannel channel, ByteBuffer initialData);

    /**
     * Unregister and send abort.
     *
     * @param message the message to send.
     */
    void unregisterAndSendAbort(Message message);

    /**
     * @param httpMessageChannel The messageChannel.
     * @param networkChannel The network.
     * @param theHTTPRequest The request.
     */
    void setLastPollRequest(HTTPMessageChannel httpMessageChannel, NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest theHTTPRequest);

    /**
     * Send completion handling, done on the multiplexer thread.
     *
     * @param success the send result.
     * @param messageId the message ID sent.
     * @param queueLength the total message queue length.
     * @param pendingCount the number of pending messages.
     */
    @MultiplexerOnly
    void messageSendComplete(MessageChannelListener.SendResult success, int messageId, int queueLength,
        int pendingCount);

    /**
     * Called to reevaluate subscriptions.
     * @param principal
     *              The current principal.
     */
    void reevaluateSubscriptions(AuthenticatedPrincipal principal);

    /**
     * @param listener
     *          The new listener.
     */
    void setSessionMetrics(SessionMetrics listener);

    /**
     * Sets the state of remotely unsubscribed topics.
     * @param topic                  The topic to unsubscribe from.
     * @param isUnsubscribedRemotely Whether it is unsubscribed.
     */
    void setRemoteTopicRemovalState(Topic topic, boolean isUnsubscribedRemotely);

    /**
     * @return the server multiplexer.
     */
    ServerMultiplexer getServerMultiplexer();

    /**
     * @return the identity of the client.
     */
    int getIdentity();

}
