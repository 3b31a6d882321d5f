/*
 * Receives Diffusion topic updates as Bytes and forwards each new value to a JMS destination.
 * onValue converts the bytes to a string based on the topic's type through
 * BytesToStringTransformer, then passes it and the topic path to the JMSPublisher. The remaining
 * callbacks only log.
 */
package com.dortaria.diffusion.adapters.jms.core.subscriber;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.Bytes;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Value stream class to consume {@link Bytes} topic updates to transfer to JMS
 * provider.
 *
 */
@NotThreadSafe
public final class ValueStreamImpl implements Topics.ValueStream<Bytes> {
    private static final Logger LOG = LoggerFactory.getLogger(ValueStreamImpl.class);

    private final JMSPublisher jmsPublisher;
    private final BytesToStringTransformer bytesToStringTransformer;

    /**
     * Public constructor
     *
     * @param jmsPublisher               JMS publisher
     * @param bytesToStringTransformer   Transformer
     */
    public ValueStreamImpl(JMSPublisher jmsPublisher, BytesToStringTransformer bytesToStringTransformer) {
        this.jmsPublisher = jmsPublisher;
        this.bytesToStringTransformer = bytesToStringTransformer;
    }

    @Override
    public void onValue(String topicPath, TopicSpecification specification, Bytes oldValue, Bytes newValue) {
        LOG.trace("Received update from Diffusion topic {} with value: {}", topicPath, newValue);

        // The topic type chooses how the bytes are decoded. The topic path chooses the JMS
        // destination name inside publish. oldValue is ignored, so each update is sent in full.
        jmsPublisher.publish(bytesToStringTransformer.transform(newValue, specification.getType()), topicPath);
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification specification) {
        LOG.info("Subscribed to {} topic with {}", topicPath, specification);
    }

    @Override
    public void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {
        // Unsubscribing only logs. The publisher stays open until its owner closes it.
        LOG.info("UnSubscribed to {} topic with {} specification because of {}", topicPath, specification, reason);
    }

    @Override
    public void onClose() {
        LOG.debug("Closed topic subscription");
    }

    @Override
    public void onError(ErrorReason errorReason) {
        LOG.error("Diffusion topic subscription error occurred due to {}", errorReason);
    }

    /**
     * @return JMS publisher for this topic subscription
     */
    public JMSPublisher getJmsPublisher() {
        // Returns the publisher given at construction. This stream never starts or closes it
        // itself.
        return jmsPublisher;
    }
}
