/*
 * Adapts a Topics.TopicStream to the stream proxy contract, forwarding subscription,
 * unsubscription and each value or delta as a raw content update. Values and deltas both reach the
 * stream through onTopicUpdate and differ only by the shared VALUE or DELTA context from
 * UpdateContextImpl. The decoded old and new values and the parsed delta are never passed on. Each
 * callback catches any exception from the stream and logs it, so a failing stream does not
 * propagate to the caller.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

/**
 * A stream proxy for a Topic stream.
 */
final class TopicStreamProxy extends StreamProxyImpl {

    /**
     * The topic stream.
     */
    private final Topics.TopicStream theStream;

    /**
     * Constructor.
     *
     * @param stream the stream to forward calls to
     */
    /* package */ TopicStreamProxy(Topics.TopicStream stream) {
        this.theStream = stream;
    }

    /** {@inheritDoc} */
    @Override
    public Topics.TopicStream targetStream() {
        return theStream;
    }

    /** {@inheritDoc} */
    @Override
    public void onSubscription(String topicPath, InternalTopicDetails topicDetails) {
        try {
            theStream.onSubscription(topicPath, topicDetails);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onValue(
        String topicPath,
        TopicSpecification topicSpecification,
        Content receivedValue,
        Bytes oldValue,
        Bytes newValue) {

        try {
            // The content goes on exactly as received; oldValue and newValue are ignored, so the
            // stream sees the serialised bytes, not decoded values.
            theStream.onTopicUpdate(topicPath, receivedValue, UpdateContextImpl.VALUE);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDelta(
        String topicPath,
        TopicSpecification topicSpecification,
        Content receivedDelta,
        BinaryDelta delta,
        Bytes oldValue,
        Bytes newValue) {

        try {
            // The delta content is forwarded undecoded, so the stream receives the change itself
            // rather than the value that results from applying it.
            theStream.onTopicUpdate(topicPath, receivedDelta, UpdateContextImpl.DELTA);
        } catch (Exception ex) {
            logStreamException(ex);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onUnsubscription(String topicPath, TopicSpecification topicSpecification,
        Topics.UnsubscribeReason reason) {
        try {
            // The specification is dropped here; the target stream receives only the path and
            // reason.
            theStream.onUnsubscription(topicPath, reason);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }

    /**
     * @return can handle all topic types
     */
    @Override
    public boolean selectsTopicType(TopicType topicType) {
        // Returning true makes this proxy eligible for topics of every type.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("TopicStream[").append(targetStream().toString()).append("]").toString();
    }
}
