/*
 * Caches the last full value received for a topic, so each notification carries the previous value
 * and streams added later are replayed the current one. handleValue and handleDelta notify first
 * and then replace the cache, so streams receive the earlier value as oldValue. On the delta path
 * the delta content itself becomes the new value, and no decoded BinaryDelta is passed.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.info.TopicInfo;

import java.util.Set;

/**
 * Implementation of {@link TopicCacheEntry} for topics that follow the single value paradigm.
 *
 */
@InboundThreadOnly
/* package */ final class TopicCacheEntrySingleValue extends TopicCacheEntryImpl {
    /**
     * Null until the first value or delta arrives; while it is null, no value is replayed to a new
     * stream.
     */
    private Content theValue = null;

    /**
     * Constructor.
     *
     * @param topicInfo Topic path and details
     * @param streamProxies Initial stream proxies
     */
    TopicCacheEntrySingleValue(
        TopicInfo topicInfo,
        ImmutableSet<StreamProxy> streamProxies) {
        super(topicInfo, streamProxies);
    }

    @Override
    public void handleValue(Content valueContent, Set<StreamProxy> fallbackStreamProxies, InternalSession.InternalErrorHandler errorHandler) {
        // For values A then B, the first notification carries old null and new A, and the second
        // carries old A and new B.
        notifyValue(valueContent, theValue, valueContent, fallbackStreamProxies);
        theValue = valueContent;
    }

    @Override
    public void handleDelta(Content deltaContent, Set<StreamProxy> fallbackStreamProxies, InternalSession.InternalErrorHandler errorHandler) {
        notifyDelta(
            deltaContent,
            null,
            theValue,
            deltaContent,
            fallbackStreamProxies);
        // The cache is replaced only after the notification, so streams see the pre-delta value as
        // old.
        theValue = deltaContent;
    }

    @Override
    protected void notifyValueToNewStream(
        String topicName,
        TopicSpecification topicSpecification,
        StreamProxy stream,
        InternalSession.InternalErrorHandler errorHandler) {
        if (theValue != null) {
            // The cached value is both receivedValue and newValue, with a null old value, so a
            // stream added late sees it as a first value right after its onSubscription.
            stream.onValue(topicName, topicSpecification, theValue, null, theValue);
        }
    }

}
