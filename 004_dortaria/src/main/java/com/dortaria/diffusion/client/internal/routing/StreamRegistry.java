package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * Interface to adding and removing streams.
 *
 */
public interface StreamRegistry {

    /**
     * Add a generic topic stream for the specified selector.
     *
     * @param selector {@link TopicSelector}
     * @param stream {@link InternalTopics.TopicStream}
     */
    void addStream(TopicSelector selector, InternalTopics.TopicStream stream);

    /**
     * Add a value stream for the specified selector.
     *
     * @param <V> Value type
     * @param selector Selector
     * @param valueType Class of value
     * @param stream Stream
     */
    <V> void addStream(TopicSelector selector, Class<? extends V> valueType, Topics.ValueStream<V> stream);

    /**
     * Add a fallback value stream.
     *
     * @param <V> Value type
     * @param valueType Class of value
     * @param stream Stream
     */
    <V> void addFallbackStream(Class<? extends V> valueType, Topics.ValueStream<V> stream);

    /**
     * Add a time series stream for the specified selector.
     *
     * @param <V> Event value type
     * @param selector Selector
     * @param eventValueType Class of the event values
     * @param stream Stream
     */
    <V> void addTimeSeriesStream(
        TopicSelector selector,
        Class<? extends V> eventValueType,
        Topics.ValueStream<TimeSeries.Event<V>> stream);

    /**
     * Remove all occurrences of a {@link Stream} from the registry, whether it was a generic
     * {@link InternalTopics.TopicStream}, a typed {@link Topics.ValueStream}, a fallback stream
     * or a time series stream.
     *
     * @param stream Stream to remove
     */
    void removeStream(Stream stream);

}
