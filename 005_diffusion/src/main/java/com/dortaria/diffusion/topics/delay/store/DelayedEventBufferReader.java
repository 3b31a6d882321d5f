package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Reads delayed events from a buffer up to an exclusive timestamp limit.
 */
@FunctionalInterface
interface DelayedEventBufferReader {
    /**
     * Return value from {@link #readEarlier(long, TimestampedEventConsumer)} to signal that the
     * limit timestamp has exceeded the end of the buffer. Note that the buffer might not currently
     * extend beyond the limit.
     */
    long EXHAUSTED = Long.MAX_VALUE;
    /**
     * Read an batch of earlier events. If this method is called twice in a row when it returns
     * {@link #EXHAUSTED}, but a write has occurred in the meantime, then the returned value is undefined.
     * @param upperLimit The upper (exclusive) limit of timestamps to read
     * @param consumer The callback
     * @return The next event timestamp, or {@link #EXHAUSTED}
     * @throws DelayQueueException if an error occurs reading the buffer
     */
    long readEarlier(long upperLimit, TimestampedEventConsumer consumer) throws DelayQueueException;

    /**
     * Passes every event stamped below Long.MAX_VALUE to the consumer. A return of EXHAUSTED is
     * indistinguishable from that limit.
     */
    default long readRemaining(TimestampedEventConsumer consumer) throws DelayQueueException {
        return readEarlier(Long.MAX_VALUE, consumer);
    }

    @FunctionalInterface
    interface TimestampedEventConsumer {
        /**
         * Handle a dequeued event.
         *
         * @param recordType The type of event
         * @param timestamp The timestamp
         * @param topicId The topic the event applies to
         * @param body The body of the event
         */
        void accept(
                RecordType recordType,
                long timestamp,
                int topicId,
                IBytes body) throws DelayQueueException;
    }
}
