package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.Predicate;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.info.TopicInfo;

import java.util.Set;

/**
 * Cache entry holding a topic's details and streams.
 *
 */
@InboundThreadOnly
/* package */ abstract class TopicCacheEntryImpl implements TopicCacheEntry {
    private final TopicInfo theTopicInfo;
    /**
     * Streams registered for this topic. The set is replaced on each add or remove, never changed
     * in place. An empty set means that notifications go to the fallback streams instead.
     */
    private ImmutableSet<StreamProxy> theProxies;

    /**
     * Constructor with initial streams.
     *
     * @param topicInfo Topic path and details.
     * @param streamProxies Initial {@link StreamProxy}s.
     */
    TopicCacheEntryImpl(
        TopicInfo topicInfo,
        ImmutableSet<StreamProxy> streamProxies) {
        super();
        this.theTopicInfo = topicInfo;
        this.theProxies = streamProxies;
    }

    @Override
    public final String getTopicPath() {
        return theTopicInfo.getPath();
    }

    @Override
    public final void notifyInitialStreamsOfSubscription(Set<StreamProxy> fallbackStreams) {
        // Get topic name and details from meta data
        String topicName = theTopicInfo.getPath();
        InternalTopicDetails details = theTopicInfo.getDetails();
        // Check if topic stream has been set
        if (useFallbackStreams()) {
            // Notify all applicable fallback streams
            TopicType type = details.getType();
            // Fallback streams are filtered by topic type here. Streams added through addStream
            // were already checked by selectsTopicType, so the own-stream branch does not check
            // again.
            for (StreamProxy f : fallbackStreams) {
                if (f.selectsTopicType(type)) {
                    f.onSubscription(topicName, details);
                }
            }
        } else {
            // Notify all existing proxies
            for (StreamProxy s : theProxies) {
                s.onSubscription(topicName, details);
            }
        }
    }

    @Override
    public final void notifyFallbackSubscription(StreamProxy fallbackStream, InternalSession.InternalErrorHandler errorHandler) {
        // With streams of its own registered, the entry sends nothing to a newly added fallback
        // stream.
        if (useFallbackStreams()) {
            TopicType type = theTopicInfo.getDetails().getType();
            if (fallbackStream.selectsTopicType(type)) {
                notifySubscription(fallbackStream, errorHandler);
            }
        }
    }

    private void notifySubscription(StreamProxy stream, InternalSession.InternalErrorHandler errorHandler) {
        // Get topic name and details from meta data
        String topicName = theTopicInfo.getPath();
        InternalTopicDetails details = theTopicInfo.getDetails();
        // Subscription goes first, so a new stream always sees onSubscription before any replayed
        // value.
        stream.onSubscription(topicName, details);
        notifyValueToNewStream(topicName, details.getTopicSpecification(), stream, errorHandler);
    }

    @Override
    public final void notifyStreamsOfUnsubscription(Set<StreamProxy> fallbackStreams, Topics.UnsubscribeReason reason) {
        String topicName = theTopicInfo.getPath();
        InternalTopicDetails details = theTopicInfo.getDetails();
        TopicSpecification topicSpecification = details.getTopicSpecification();
        // Check if topic stream has been set
        if (useFallbackStreams()) {
            // Notify all applicable fallback streams
            TopicType type = details.getType();
            for (StreamProxy f : fallbackStreams) {
                if (f.selectsTopicType(type)) {
                    f.onUnsubscription(topicName, topicSpecification, reason);
                }
            }
        } else {
            // Notify all existing proxies
            for (StreamProxy s : theProxies) {
                s.onUnsubscription(topicName, topicSpecification, reason);
            }
        }
    }

    /**
     * Notify streams of a {@link Bytes} value.
     *
     * @param valueContent Value content received
     * @param oldValue The previous value
     * @param newValue The new value
     * @param fallbackStreams Set of global streams that can be used if no streams are registered for the topic
     */
    protected final void notifyValue(
        Content valueContent,
        Bytes oldValue,
        Bytes newValue,
        Set<StreamProxy> fallbackStreams) {

        String topicName = theTopicInfo.getPath();
        InternalTopicDetails details = theTopicInfo.getDetails();
        TopicSpecification topicSpecification = details.getTopicSpecification();
        // Check if topic stream has been set
        if (useFallbackStreams()) {
            // Notify all applicable fallback streams
            TopicType type = details.getType();
            // As with subscription, only fallback streams are filtered by topic type.
            for (StreamProxy f : fallbackStreams) {
                if (f.selectsTopicType(type)) {
                    f.onValue(topicName, topicSpecification, valueContent, oldValue, newValue);
                }
            }
        } else {
            // Notify all existing proxies
            for (StreamProxy s : theProxies) {
                s.onValue(topicName, topicSpecification, valueContent, oldValue, newValue);
            }
        }
    }

    /**
     * Notify streams of a {@link BinaryDelta}.
     *
     * @param deltaContent Content of delta received
     * @param delta Delta received
     * @param oldValue The previous value
     * @param newValue The new value
     * @param fallbackStreams Set of global streams that can be used if no streams are registered for the topic
     */
    protected final void notifyDelta(
        Content deltaContent,
        BinaryDelta delta,
        Bytes oldValue,
        Bytes newValue,
        Set<StreamProxy> fallbackStreams) {

        String topicName = theTopicInfo.getPath();
        InternalTopicDetails details = theTopicInfo.getDetails();
        TopicSpecification topicSpecification = details.getTopicSpecification();
        // Check if topic stream has been set
        if (useFallbackStreams()) {
            // Notify all applicable fallback streams
            TopicType type = details.getType();
            for (StreamProxy f : fallbackStreams) {
                if (f.selectsTopicType(type)) {
                    f.onDelta(topicName, topicSpecification, deltaContent, delta, oldValue, newValue);
                }
            }
        } else {
            // Notify all existing proxies
            for (StreamProxy s : theProxies) {
                s.onDelta(topicName, topicSpecification, deltaContent, delta, oldValue, newValue);
            }
        }
    }

    /**
     * Whether the global fallback streams should be used, i.e. no streams are registered for the topic.
     *
     * @return true if should use global fallback streams
     */
    private boolean useFallbackStreams() {
        // Own streams and fallback streams are never both notified for the same event.
        return this.theProxies.isEmpty();
    }

    @Override
    public final void addStream(
        StreamProxy streamProxy,
        Set<StreamProxy> fallbackStreams,
        InternalSession.InternalErrorHandler errorHandler) {

        InternalTopicDetails details = theTopicInfo.getDetails();
        TopicType type = details.getType();
        // A stream that does not select this topic's type is ignored entirely, and the fallback
        // streams keep receiving notifications.
        if (streamProxy.selectsTopicType(type)) {
            if (useFallbackStreams()) {
                String topicName = theTopicInfo.getPath();
                TopicSpecification topicSpecification = details.getTopicSpecification();
                // Since about to switch away from the fallback streams, they need to be unsubscribed
                for (StreamProxy f : fallbackStreams) {
                    if (f.selectsTopicType(type)) {
                        f.onUnsubscription(topicName, topicSpecification, Topics.UnsubscribeReason.STREAM_CHANGE);
                    }
                }
            }
            ImmutableSet<StreamProxy> newProxies = theProxies.with(streamProxy);
            // The identity check relies on with returning the same set when an equal proxy (same
            // stream and class) is already present. In that case no second subscription is sent. A
            // duplicate can only arrive when the set is non-empty, so no fallback unsubscription
            // happens either.
            if (theProxies != newProxies) {
                theProxies = newProxies;
                notifySubscription(streamProxy, errorHandler);
            }
        }
    }

    /**
     * Called just after onSubscription for one newly attached stream. Implementations send any
     * cached value to that stream only.
     */
    protected abstract void notifyValueToNewStream(String topicName, TopicSpecification topicSpecification, StreamProxy stream, InternalSession.InternalErrorHandler errorHandler);

    @Override
    public final void removeStream(
        Predicate<StreamProxy> streamPredicate,
        Set<StreamProxy> fallbackStreams,
        InternalSession.InternalErrorHandler errorHandler) {

        // Check if there are real streams
        if (!useFallbackStreams()) {
            // Only the first matching proxy is removed. The removed stream is not sent an
            // unsubscription here.
            theProxies = theProxies.withoutFirst(streamPredicate);
            // If no real streams remain, need to re-subscribe with fallback streams
            if (useFallbackStreams()) {
                TopicType type = theTopicInfo.getDetails().getType();
                for (StreamProxy f : fallbackStreams) {
                    if (f.selectsTopicType(type)) {
                        notifySubscription(f, errorHandler);
                    }
                }
            }
        }
    }

    protected static final void reportFatalError(InternalSession.InternalErrorHandler errorHandler, String message, Exception ex) {
        // This code can only be called from within the inbound executor (as part of processing a protocol
        // message), so it safe to report errors without checking if the thread is ok to do so
        errorHandler.notifyError(new SessionErrorImpl(message, ex));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        // The result looks like "<topic info> -> 2 stream(s)".
        sb.append(theTopicInfo).append(" -> ").append(theProxies.size()).append(" stream(s)");
        return sb.toString();
    }
}
