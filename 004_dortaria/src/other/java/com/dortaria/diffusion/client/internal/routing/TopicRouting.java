package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.info.TopicInfo;

/**
 * Routes topic update messages received from a server to client callback code.
 */
public interface TopicRouting extends StreamRegistry {

    /**
     * A subscription was received from the server for a topic. Ensure appropriate {@link StreamProxy} register for
     * topic from the existing topic streams.
     *
     * @param session the session for the subscription
     * @param info the details of the subscribed topic
     */
    @InboundThreadOnly
    void notifySubscription(
        InternalSession session,
        TopicInfo info);

    /**
     * A value has been received for a topic.
     *
     * @param session the session for the value
     * @param topicId the alias of the topic for the value
     * @param data the value
     */
    @InboundThreadOnly
    void notifyValue(
        InternalSession session,
        int topicId,
        Content data);

    /**
     * A value has been received for a topic.
     *
     * @param session the session for the value
     * @param topicPath the path/name of the topic for the value
     * @param data the value
     */
    @InboundThreadOnly
    void notifyValue(
        InternalSession session,
        String topicPath,
        Content data);

    /**
     * A delta has been received for a topic.
     *
     * @param session the session for the value
     * @param topicId the alias of the topic for the delta
     * @param data the delta
     */
    @InboundThreadOnly
    void notifyDelta(
        InternalSession session,
        int topicId,
        Content data);

    /**
     * A delta has been received for a topic.
     *
     * @param session the session for the value
     * @param topicPath the path/name of the topic for the delta
     * @param data the delta
     */
    @InboundThreadOnly
    void notifyDelta(
        InternalSession session,
        String topicPath,
        Content data);

    /**
     * A topic has been unsubscribed by the server.
     *
     * @param topicId the topic alias
     * @param reason the reason for the unsubscribe
     */
    @InboundThreadOnly
    void notifyUnsubscription(
        int topicId,
        Topics.UnsubscribeReason reason);

    /**
     * Disable the caching of topic values. Useful if the clients of {@link StreamProxy}s wish to
     * cache the values for all topics they should not be gaining this cost if the cache is not accessed.
     */
    void disableValueCaching();

    /**
     * Notify all streams that all topics have been unsubscribed.
     */
    void notifyUnsubscriptionOfAllTopics();

    /**
     * Close all streams.
     */
    void close();
}
