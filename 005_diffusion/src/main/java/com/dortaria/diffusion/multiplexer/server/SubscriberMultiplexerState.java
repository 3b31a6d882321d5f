package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selections.SelectionCache;

import java.util.function.Supplier;

/**
 * Subscriber Multiplexer state.
 */
@MultiplexerOnly
public interface SubscriberMultiplexerState
    extends MessageQueueMultiplexerState {
    /**
     * Returns the associated internal client.
     *
     * @return the client
     */
    InternalClient getInternalClient();

    /**
     * Called on a {@link SubscriberMultiplexerState} when a subscription has
     * been successfully added.
     *
     * @param server     a non null {@link ServerMultiplexerState}.
     * @param topic      the non null {@link MessageMultiplexerTopic}
     *                   topic that has been subscribed.
     * @param specification  the non null
     *                       {@link InternalTopicSpecification} for the topic.
     * @param topicLoadMessages the {@link TopicLoadMessages}.
     */
    void onSubscribe(
        ServerMultiplexerState server,
        MessageMultiplexerTopic topic,
        InternalTopicSpecification<?> specification,
        TopicLoadMessages topicLoadMessages);

    /**
     * Called on a {@link SubscriberMultiplexerState} when a subscription has
     * been successfully removed.
     *
     * @param server     a non null {@link ServerMultiplexerState}.
     * @param topic      the non null {@link MessageMultiplexerTopic}.
     * @param reason      the non null {@link Topics.UnsubscribeReason}.
     */
    void onUnsubscribe(
        ServerMultiplexerState server,
        MessageMultiplexerTopic topic,
        Topics.UnsubscribeReason reason);

    /**
     * Tell the client for which the topic notification was registered that
     * something has happened.
     *
     * @param server      a non null {@link ServerMultiplexerState}.
     * @param conversationId the notification registration id
     * @param topic the topic the notification concerns
     * @param notification the non null
     * {@link TopicNotifications.TopicNotificationListener.NotificationType}
     */
    void onTopicNotificationEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType notification);

    /**
     * Tell the client for which the topic notification was registered that
     * a descendant of a topic has been included in the topic tree.
     *
     * @param server      a non null {@link ServerMultiplexerState}.
     * @param conversationId the notification registration id
     * @param topic the topic the notification concerns
     * @param notification the non null
     * {@link TopicNotifications.TopicNotificationListener.NotificationType}
     */
    void onTopicDescendantEvent(
        ServerMultiplexerState server,
        ConversationId conversationId,
        Topic topic,
        TopicNotifications.TopicNotificationListener.NotificationType notification);

    /**
     * Return true if the client has topic notification selectors that select
     * the TopicTree path.
     *
     * Called from the TopicTree thread.
     *
     * @param path       the non null topic path.
     * @param notifyingTopic the non null {@link SelectionCache}
     * @return true if there are selectors for the path, false otherwise.
     */
    boolean selects(String path, SelectionCache notifyingTopic);

    /**
     * Returns whether the client is used for server mirror duplication.
     *
     * @return whether the client is remote server mirror proxy
     */
    boolean isRemoteServerClient();

    /**
     * Return the topic selections created by or for the client.
     *
     * @return the non null {@link ScopedTopicSelections}.
     */
    ScopedTopicSelections getScopedTopicSelections();

    /**
     * Send a topic message to a subscriber. This method may also be used to flush old messages from the topic queue.
     */
    boolean sendTopicMessage(
        ServerMultiplexerState multiplexer,
        TopicMessageSource topicMessageSource);

    /**
     * Conflate old topic messages which are not valid or have been sent.
     */
    boolean conflateMessage(
        ServerMultiplexerState server,
        TopicMessageSource topicMessageSource,
        Supplier<TopicMessageSource> deltaSourceSupplier);
}
