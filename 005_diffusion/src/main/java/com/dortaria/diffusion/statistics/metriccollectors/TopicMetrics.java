package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Combined interface for all the per-topic metric gathering places, with
 * a no-op implementation.
 *
 */
public interface TopicMetrics {
    /**
     * No-op metrics. This can be used as a null object where topic metrics are
     * required.
     */
    TopicMetrics NULL_TOPIC_METRICS = new TopicMetrics() {
        // The null object discards every update, so callers never need a null check.
        @Override
        public void incrementCount() {
            // No-op
        }

        @Override
        public void decrementCount() {
            // No-op
        }

        @Override
        public void addMultiplexerMetrics(
            long subscriptions,
            long subscribers,
            long subscriberUpdates,
            long subscriberUpdateBytes,
            long subscriberUpdateNetworkBytes) {
            // No-op
        }

        @Override
        public void addBytes(long numBytes) {
            // No-op
        }

        @Override
        public void addPersistenceBytes(long numBytes) {
            // No-op
        }

        @Override
        public void addValueUpdate(
            int valueLength,
            int deltaLength) {
            // No-op
        }

        @Override
        public void addDeltaUpdate(
            int valueLength,
            int deltaLength) {
            // No-op
        }

        @Override
        public void applyToDifference(
            TopicMetrics other,
            Consumer<TopicMetrics> onlyInThis,
            Consumer<TopicMetrics> onlyInOther) {
            // The null object holds no metrics, so the other instance as a whole counts as "only
            // in other" and onlyInThis is never called. The other instance is passed as is, not
            // unwrapped.
            onlyInOther.accept(other);
        }

        @Override
        public void addValues(
            int value) {
            // No-op
        }
    };

    /**
     * Increment the topic count.
     */
    void incrementCount();

    /**
     * Decrement the topic count.
     */
    void decrementCount();

    /**
     * Add multiplexer metrics.
     *
     * @param subscriptions subscription count increment
     * @param subscribers subscriber count increment
     * @param subscriberUpdates number of updates going to subscribers
     * @param subscriberUpdateBytes update bytes going to subscribers
     * @param subscriberUpdateNetworkBytes update bytes going to subscribers,
     *        including network protocol bytes
     */
    void addMultiplexerMetrics(
        long subscriptions,
        long subscribers,
        long subscriberUpdates,
        long subscriberUpdateBytes,
        long subscriberUpdateNetworkBytes);

    /**
     * Add bytes of topic body.
     *
     * @param numBytes number of bytes to add
     */
    void addBytes(long numBytes);

    /**
     * Add bytes persisted of topic body.
     *
     * @param numBytes number of bytes to add
     */
    void addPersistenceBytes(long numBytes);

    /**
     * Add a full value update.
     *
     * @param valueLength length of value
     * @param deltaLength length of delta for this value update
     */
    void addValueUpdate(
        int valueLength,
        int deltaLength);

    /**
     * Add a delta value update.
     *
     * @param valueLength length of value
     * @param deltaLength length of delta for this value update
     */
    void addDeltaUpdate(
        int valueLength,
        int deltaLength);

    /**
     * Pass the TopicMetrics in this collection (which may be an atomic or a
     * composite) that are not in the given other TopicMetrics to one
     * consumer, and the TopicMetrics that are in the other and not in this
     * collection to another consumer. Instances common to both collections
     * are passed to neither consumer.
     *
     * @param other the other TopicMetrics
     * @param onlyInThis consumer of instances only in this collection
     * @param onlyInOther consumer of instances only in the other collection
     */
    void applyToDifference(
        TopicMetrics other,
        Consumer<TopicMetrics> onlyInThis,
        Consumer<TopicMetrics> onlyInOther);

    /**
     * Add an increment of topic values count.
     *
     * @param newValues increment to the current count of topic values
     */
    void addValues(int newValues);

    /**
     * Generate a stream of atomic TopicMetrics instances referenced by this
     * instance. By default an instance returns only itself.
     *
     * @return stream of TopicMetrics
     */
    default Stream<TopicMetrics> unwrappedStream() {
        // An atomic instance is the only member of its own stream.
        return Stream.of(this);
    }
}
