package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * A stream of updates to one topic, sent as deltas from the value last set where that is smaller.
 *
 * @param <T> the value type
 */
public interface UpdateStream<T> {

    /**
     * Set the value of the topic.
     *
     * @param value the value
     * @return a future that completes when the server has the value, telling whether the topic
     *         was created for it
     */
    CompletableFuture<TopicCreationResult> set(T value);

    /**
     * @return the value last set on the stream, or null if none was
     */
    T get();

    /**
     * Check that the stream is still valid at the server.
     *
     * @return a future that completes when the server has checked the stream
     */
    CompletableFuture<TopicCreationResult> validate();

    /**
     * A builder of update streams.
     */
    interface Builder {

        /**
         * @param topicSpecification the specification of the topic to add if it does not exist
         * @return this builder
         */
        Builder specification(TopicSpecification topicSpecification);

        /**
         * @param updateConstraint the constraint the first update must satisfy
         * @return this builder
         */
        Builder constraint(UpdateConstraint updateConstraint);

        /**
         * @param suppressDeltas true to send every update as a whole value
         * @return this builder
         */
        Builder suppressDeltas(boolean suppressDeltas);

        /**
         * Return the builder to its first state.
         *
         * @return this builder
         */
        Builder reset();

        /**
         * @param <T> the value type
         * @param path the path of the topic
         * @param valueClass the value type
         * @return a new update stream
         */
        <T> UpdateStream<T> build(String path, Class<T> valueClass);

        /**
         * @param <T> the value type
         * @param path the path of the topic
         * @param valueClass the value type
         * @param strategy the strategy for recovering the stream
         * @return a new update stream that can be recovered
         */
        <T> RecoverableUpdateStream<T> build(String path, Class<T> valueClass, RetryStrategy strategy);
    }
}
