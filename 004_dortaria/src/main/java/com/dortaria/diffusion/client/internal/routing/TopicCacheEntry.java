package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.collections.Predicate;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.Set;

/**
 * A cached topic's details, streams, and most recent value.
 * Thread safety: This class is not thread safe, but
 * it will only ever be accessed from the receive thread of the Session.
 *
 */
@InboundThreadOnly
public interface TopicCacheEntry {

    /**
     * Path of the cached topic. The fallback stream sets passed to the methods below are used only
     * while the entry has no streams of its own. Once one is added, only the entry's streams are
     * notified, and the fallback streams are unsubscribed with STREAM_CHANGE. When the last is
     * removed, the fallback streams are subscribed again.
     */
    String getTopicPath();

    /**
     * Notify streams of an initial subscription, including the initial value, if present.
     *
     * @param fallbackStreams Set of fallback stream proxies
     */
    void notifyInitialStreamsOfSubscription(Set<StreamProxy> fallbackStreams);

    /**
     * Notify a single fallback stream of a subsequently created subscription.
     * If defined notify of the last known value of the topic.
     *
     * @param fallbackStream New fallback stream proxy
     * @param errorHandler Reporter for fatal errors
     */
    void notifyFallbackSubscription(StreamProxy fallbackStream, InternalSession.InternalErrorHandler errorHandler);

    /**
     * Notify streams of unsubscription.
     *
     * @param fallbackStreams Set of fallback stream proxies
     * @param reason Reason for unsubscription
     */
    void notifyStreamsOfUnsubscription(Set<StreamProxy> fallbackStreams, Topics.UnsubscribeReason reason);

    /**
     * Handle a value arriving at the topic.
     *
     * @param valueContent Value received
     * @param fallbackStreams Set of fallback stream proxies
     * @param errorHandler error handler
     */
    void handleValue(Content valueContent, Set<StreamProxy> fallbackStreams, InternalSession.InternalErrorHandler errorHandler);

    /**
     * Handle a delta arriving at the topic.
     *
     * @param deltaContent Delta received
     * @param fallbackStreams Set of fallback stream proxies
     * @param errorHandler error handler
     */
    void handleDelta(Content deltaContent, Set<StreamProxy> fallbackStreams, InternalSession.InternalErrorHandler errorHandler);

    /**
     * Add a stream to the cache entry.
     *
     * @param streamProxy Stream proxy to add
     * @param fallbackStreams Set of fallback stream proxies
     * @param errorHandler Reporter for fatal errors
     */
    void addStream(StreamProxy streamProxy, Set<StreamProxy> fallbackStreams,
        InternalSession.InternalErrorHandler errorHandler);

    /**
     * Remove (the first occurrence of) a proxy for the given stream from the cache entry.
     *
     * @param streamPredicate Predicate to match stream to remove
     * @param fallbackStreams Set of fallback stream proxies
     * @param errorHandler Reporter for fatal errors
     */
    void removeStream(Predicate<StreamProxy> streamPredicate, Set<StreamProxy> fallbackStreams,
        InternalSession.InternalErrorHandler errorHandler);

}
