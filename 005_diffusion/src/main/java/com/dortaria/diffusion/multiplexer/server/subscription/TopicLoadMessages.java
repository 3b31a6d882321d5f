/*
 * Supplies the messages a topic sends on load, filtered by Scope, through forEach.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Consumer;

@FunctionalInterface
@MultiplexerOnly
public interface TopicLoadMessages {
    enum Scope {
        SUBSCRIPTION_MESSAGES,
        ALL_MESSAGES,
        LATEST_VALUE_MESSAGE
    }

    TopicLoadMessages NO_MESSAGES = new TopicLoadMessages() {
        @Override
        public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
            // NO OP
        }

        @Override
        public TopicMessageSource latestValue() {
            // The empty set has no latest value to return, so this throws rather than returning
            // null.
            throw new UnsupportedOperationException();
        }
    };

    void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer);

    default TopicMessageSource latestValue() {
        final TopicMessageSource[] valueHolder = new TopicMessageSource[1];
        // Keeps the last source delivered for the latest value scope; returns null if forEach
        // delivers none.
        forEach(Scope.LATEST_VALUE_MESSAGE, v -> valueHolder[0] = v);
        return valueHolder[0];
    }

    static TopicLoadMessages adaptForTopic(TopicLoadMessages loadMessages, MessageMultiplexerTopic topic) {
        // The returned view is lazy: every forEach call reads the wrapped set again and duplicates
        // each source for the given topic.
        return (scope, consumer) -> loadMessages.forEach(scope, f -> consumer.accept(f.duplicate(topic)));
    }
}
