package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Routes topic update messages received from a server to client callback code.
 */
public interface TopicRouting extends StreamRegistry {

    /**
     * Wire the services that serve the session, once the session has connected.
     *
     * @param localServices the services of the session
     * @param remoteServices the services of the server
     */
    void wireSesssionServices(
        MutableServiceRegistry localServices,
        ServiceLocator remoteServices);

    /**
     * A subscription was received from the server for a topic. Ensure appropriate {@link StreamProxy} register for
     * topic from the existing topic streams.
     *
     * @param topicId the alias of the topic
     * @param path the path of the topic
     * @param specification the specification of the topic
     */
    @InboundThreadOnly
    void notifySubscription(
        int topicId,
        String path,
        TopicSpecification specification);

    /**
     * A value has been received for a topic.
     *
     * @param session the session for the value
     * @param topicId the alias of the topic for the value
     * @param valueWithFormatId the value
     */
    @InboundThreadOnly
    void notifyValue(
        InternalSession session,
        int topicId,
        IBytes valueWithFormatId);

    /**
     * A delta has been received for a topic.
     *
     * @param session the session for the value
     * @param topicId the alias of the topic for the delta
     * @param deltaWithFormatId the delta
     */
    @InboundThreadOnly
    void notifyDelta(
        InternalSession session,
        int topicId,
        IBytes deltaWithFormatId);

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
}
