package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * A cached topic's details, streams, and most recent value.
 * Thread safety: This class is not thread safe, but
 * it will only ever be accessed from the receive thread of the Session.
 *
 */
@InboundThreadOnly
public interface TopicCacheEntry {

    /**
     * Path of the cached topic. The fallback streams are used only while the entry has no
     * streams of its own. Once one is added, only the entry's streams are notified, and the
     * fallback streams are unsubscribed with STREAM_CHANGE. When the last is removed, the
     * fallback streams are subscribed again.
     *
     * @return the path of the topic
     */
    String getTopicPath();

    /**
     * @return the specification of the cached topic
     */
    TopicSpecification getSpecification();
}
