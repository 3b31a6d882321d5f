package com.dortaria.diffusion.client.features.control.clients;

/**
 * An interface for representing policies for restricting the producers and
 * consumers of a message queue.
 *
 */
public interface MessageQueuePolicy {
    /**
     * @return {@code true} if only the most recent of any repeated messages
     * should be kept, or {@code false} if all messages should be kept
     */
    boolean isConflated();

    /**
     * @return the type of {@link ThrottlerType} used by the queue
     */
    ThrottlerType getThrottlerType();

    /**
     * @return the throttling limit (application dependent units and scope)
     */
    int getThrottlingLimit();

    /**
     * The type of throttler.
     *
     */
    public enum ThrottlerType {
        /**
         * Not throttled.
         */
        UNTHROTTLED,
        /**
         * Messages per second.
         * <p>
         * Messages will wait in queue until they are leak from the queue at the
         * requested rate
         */
        MESSAGES_PER_SECOND,
        /**
         * Bytes per second.
         * <p>
         * Messages will wait in queue until they are leak from the queue at the
         * requested rate based on the message size as represented by the serial
         * size of the event.
         */
        BYTES_PER_SECOND,
        /**
         * Message interval.
         * <p>
         * Messages will leak from the queue in an immediate burst, then the
         * throttler will stop sending for the specified number of microseconds.
         * Any additional messages received during this time, will wait in the
         * queue until the next "interval".
         */
        MESSAGE_INTERVAL,
        /**
         * Buffer interval.
         * <p>
         * Messages will leak from the queue at the <b>message send rate</b> for
         * the duration of a "buffer" then the throttler will stop sending for
         * an interval equal to the time taken to send the buffer.<br>
         * The buffer size (in microseconds) can be controlled by the
         * throttling limit.
         */
        BUFFER_INTERVAL
    }
}
