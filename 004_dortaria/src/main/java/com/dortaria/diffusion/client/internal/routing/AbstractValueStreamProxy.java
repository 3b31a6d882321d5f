/*
 * Adapts a client value stream to the StreamProxy callbacks, forwarding subscription and
 * unsubscription events to the wrapped stream. Any exception the stream throws is caught and
 * logged rather than passed back to the caller. Deltas are sent into the subclass's onValue with
 * the old and new values, so value streams see every update as a full value. Subclasses supply the
 * value conversion and choose which topic types they accept.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

/**
 * Implementation of proxy for value streams.
 *
 * @param <V> Value type
 *
 */
/* package */ abstract class AbstractValueStreamProxy<V> extends StreamProxyImpl {
    /**
     * The wrapped client stream; the base class's equality, hash code and isProxyFor all rely on
     * it through targetStream.
     */
    private final Topics.ValueStream<V> theStream;

    /**
     * Constructor.
     *
     * @param stream Target stream
     */
    AbstractValueStreamProxy(Topics.ValueStream<V> stream) {
        super();
        this.theStream = stream;
    }

    @Override
    public final Topics.ValueStream<V> targetStream() {
        return theStream;
    }

    @Override
    public final void onSubscription(String topicName, InternalTopicDetails details) {
        try {
            // The stream gets only the specification taken from the details, not the details
            // object itself.
            theStream.onSubscription(topicName, details.getTopicSpecification());
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
    }

    @Override
    public final void onDelta(String topicName, TopicSpecification topicSpecification, Content receivedDelta, BinaryDelta delta, Bytes oldValue, Bytes newValue) {
        // The delta content and the decoded BinaryDelta are dropped: null goes in as
        // receivedValue, and only the old and new values reach the stream.
        onValue(topicName, topicSpecification, null, oldValue, newValue);
    }

    @Override
    public final void onUnsubscription(String topicName, TopicSpecification topicSpecification, Topics.UnsubscribeReason reason) {
        try {
            theStream.onUnsubscription(topicName, topicSpecification, reason);
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
        
    }

    @Override
    public final String toString() {
        return new StringBuilder("ValueStream[")
            .append(targetStream().toString())
            .append(']')
            .toString()
            ;
    }

}
