package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Set;

/**
 * A registry of all current {@link Messaging.MessageStream} instances, indexed by
 * {@link TopicSelector topic selectors}.
 */
public interface MessageStreamRegistry {
    /**
     * Add a stream to the registry.
     *
     * @param selector the {@link TopicSelector topic selector} the stream is
     * registered for
     * @param stream an implementation of {@link Messaging.MessageStream}
     */
    void add(TopicSelector selector, Messaging.MessageStream stream);

    /**
     * Add a fallback stream to the registry.
     *
     * @param stream an implementation of {@link Messaging.MessageStream}
     */
    void addFallback(Messaging.MessageStream stream);

    /**
     * Immediately remove all occurrences of {@code stream} from this registry.
     * <P>
     * If the stream was registered, it is closed.
     *
     * @param stream an implementation of {@link Messaging.MessageStream}
     */
    void remove(Messaging.MessageStream stream);

    /**
     * Returns every known {@link Messaging.MessageStream} that was registered to match
     * the given {@code topicPath} string.
     * <P>
     * This method offers best-effort consistency and does not guarantee visibility if the
     * {@link MessageStreamRegistry} changes concurrently.
     *
     * @param topicPath the topic string path
     * @return the immutable set of {@link Messaging.MessageStream} instances that should
     * be notified
     */
    Set<Messaging.MessageStream> getStreamsForTopic(String topicPath);

    /**
     * Returns the {@link Messaging.MessageStream}s that were registered to match the given
     * {@code topicPath} string.
     * <P>
     * If the above test produces no {@link Messaging.MessageStream}s then every fallback
     * {@link Messaging.MessageStream} is returned.
     * <P>
     * This does not guarantee visibility if the {@link MessageStreamRegistry}
     * changes concurrently.
     *
     * @param topicPath the topic string path
     * @return the immutable set of {@link Messaging.MessageStream} instances that should
     * be notified
     */
    Set<Messaging.MessageStream> getStreamsToNotify(String topicPath);

    /**
     * Remove every {@link Messaging.MessageStream} and notify each of them that the
     * session has closed.
     *
     * <P>This does not guarantee visibility of streams registered with
     * {@link MessageStreamRegistry#add(TopicSelector, Messaging.MessageStream)}
     * if the {@link MessageStreamRegistry} changes concurrently.
     */
    void discardAll();
}
