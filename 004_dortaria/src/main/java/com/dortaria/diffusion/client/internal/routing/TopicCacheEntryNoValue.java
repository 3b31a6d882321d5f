package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.info.TopicInfo;

import java.util.Set;

/**
 * Implementation of {@link TopicCacheEntry} for topics that do not have values.
 *
 */
@InboundThreadOnly
/* package */ final class TopicCacheEntryNoValue extends TopicCacheEntryImpl {

    /**
     * Constructor.
     *
     * @param details Topic path and details
     * @param streams Initial stream proxies
     */
    TopicCacheEntryNoValue(
        TopicInfo details,
        ImmutableSet<StreamProxy> streams) {
        super(details, streams);
    }

    @Override
    public void handleValue(Content valueContent, Set<StreamProxy> fallbackStreamProxies, InternalSession.InternalErrorHandler errorHandler) {
        // No value is cached, so the old value is always null and the received content doubles as
        // the new value.
        notifyValue(valueContent, null, valueContent, fallbackStreamProxies);
    }

    @Override
    public void handleDelta(Content deltaContent, Set<StreamProxy> fallbackStreamProxies, InternalSession.InternalErrorHandler errorHandler) {
        // The delta content is passed as the new value, with no decoded delta and no old value.
        notifyDelta(deltaContent, null, null, deltaContent, fallbackStreamProxies);
    }

    /**
     * Streams attached later get only onSubscription, since there is no stored value to replay.
     */
    @Override
    protected void notifyValueToNewStream(
        String topicName,
        TopicSpecification topicSpecification,
        StreamProxy stream,
        InternalSession.InternalErrorHandler errorHandler) {
        // Topics with no value do not inform new streams of anything by default
    }

}
