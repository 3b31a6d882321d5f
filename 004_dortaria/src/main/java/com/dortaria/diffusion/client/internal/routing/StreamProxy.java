package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

/**
 * Interface to be implemented by proxies for each type of stream.
 */
@InboundThreadOnly
public interface StreamProxy {

    /**
     * Callback that is made when the server has sent a subscription notification to the Session.
     *
     * @param topicName Name of topic
     * @param details Topic details
     */
    void onSubscription(String topicName, InternalTopicDetails details);

    /**
     * Callback that is made when the server has sent a value to the Session.
     *
     * @param topicName Name of topic
     * @param topicSpecification {@link TopicSpecification} for topic
     * @param receivedValue The received value without any conversions applied by the session
     * @param oldValue Old value (used for single value topics)
     * @param newValue New value (used for single value topics)
     */
    void onValue(String topicName, TopicSpecification topicSpecification, Content receivedValue, Bytes oldValue, Bytes newValue);

    /**
     * Callback that is made by the receiving session handler when the Diffusion Server has sent an update Content to
     * the Session that is not a full replacement value.
     *
     * @param topicName Name of the topic
     * @param topicSpecification {@link TopicSpecification} for the topic
     * @param receivedDelta The received delta without any conversions applied by the session
     * @param delta The delta as a {@link BinaryDelta}, or {@code null} if a delta could not be decoded
     * @param oldValue Old value (used for single value topics)
     * @param newValue New value (used for single value topics)
     */
    void onDelta(String topicName, TopicSpecification topicSpecification, Content receivedDelta, BinaryDelta delta, Bytes oldValue, Bytes newValue);

    /**
     * Callback that is made when the server has sent an unsubscription notification to the Session.
     *
     * @param topicName Name of topic
     * @param topicSpecification {@link TopicSpecification} for topic
     * @param reason The reason for the unsubscription
     */
    void onUnsubscription(String topicName, TopicSpecification topicSpecification, Topics.UnsubscribeReason reason);

    /**
     * @param type Type of topic
     * @return Whether this proxy should be interested in topics of the specified type
     */
    boolean selectsTopicType(TopicType type);

    /**
     * Callback that is made when the Session has been closed.
     */
    void onSessionClosed();

    /**
     * Determines whether this proxy is the proxy for the given stream.
     *
     * @param stream Stream to test
     *
     * @return {@code true} if this is the proxy for the stream.
     */
    boolean isProxyFor(Stream stream);

}
