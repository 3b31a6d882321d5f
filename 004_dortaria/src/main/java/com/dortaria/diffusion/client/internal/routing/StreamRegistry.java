package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * Interface to adding and removing streams.
 *
 */
public interface StreamRegistry {

    /**
     * Add a generic topic stream for the specified selector.
     *
     * @param session Session
     * @param selector {@link TopicSelector}
     * @param stream {@link Topics.TopicStream}
     */
    void addStream(InternalSession session, TopicSelector selector, Topics.TopicStream stream);

    /**
     * Add a fallback generic topic stream.
     *
     * @param session Session
     * @param stream {@link Topics.TopicStream}
     */
    void addFallbackStream(InternalSession session, Topics.TopicStream stream);

    /**
     * Add a value stream for the specified selector.
     *
     * @param <V> Value type
     * @param session Session
     * @param selector Selector
     * @param valueType Class of value
     * @param stream Stream
     */
    <V> void addStream(InternalSession session, TopicSelector selector, Class<V> valueType, Topics.ValueStream<V> stream);

    /**
     * Add a fallback value stream.
     *
     * @param <V> Value type
     * @param session Session
     * @param valueType Class of value
     * @param stream Stream
     */
    <V> void addFallbackStream(InternalSession session, Class<V> valueType, Topics.ValueStream<V> stream);

    /**
     * Remove all occurrences of a {@link Stream} from the registry, whether it was a generic {@link Topics.TopicStream},
     * a typed {@link Topics.ValueStream}, a fallback stream or a topic stream.
     *
     * @param session Session
     * @param stream Stream to remove
     */
    void removeStream(InternalSession session, Stream stream);

}
