/*
 * Holds the immutable settings for one outbound queue: a conflation flag, a maximum message count,
 * two percentage thresholds, a throttler and two byte limits. The constructor validates the
 * percentages and converts each into a message count once, so readers get counts without
 * recomputing them. Every with-method builds a whole new instance through the same constructor, so
 * each copy is validated again and its counts are recomputed from its own maximum.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.queues.throttling.InternalThrottler;

import net.jcip.annotations.Immutable;

/**
 * Configuration for an outbound message queue.
 */
@Immutable
public final class OutboundQueueConfiguration {

    /**
     * Default: no conflation, at most 1000 messages, both thresholds disabled (-1), no
     * throttling, and no limit on the bytes queued.
     */
    public static final OutboundQueueConfiguration DEFAULT_QUEUE_CONFIGURATION = new OutboundQueueConfiguration(
        false,
        1000,
        -1,
        -1,
        InternalThrottler.UNTHROTTLED,
        Long.MAX_VALUE,
        Long.MAX_VALUE);

    private final boolean conflationEnabled;
    private final int maximumQueueSize;
    private final int lowerThreshold;
    private final int upperThreshold;
    private final InternalThrottler throttler;
    /**
     * The lower percentage applied to maximumQueueSize, or -1 when that threshold is disabled.
     */
    private final int messagesLowerThreshold;
    /**
     * The upper percentage applied to maximumQueueSize, or -1 when disabled; when enabled it is
     * never below 1.
     */
    private final int messagesUpperThreshold;
    /**
     * Long.MAX_VALUE stands for no limit; the with-methods store it when given 0, but the
     * constructor stores whatever it is passed.
     */
    private final long maximumQueuedBytes;
    private final long maximumConnectorBytes;

    OutboundQueueConfiguration(
        boolean conflationEnabled,
        int maximumQueueSize,
        int lowerThreshold,
        int upperThreshold,
        InternalThrottler throttler,
        long maximumQueuedBytes,
        long maximumConnectorBytes) {
        // -1 disables the lower threshold; otherwise 0 to 99 is accepted, so a lower threshold of
        // 0 means an empty queue.
        if (lowerThreshold < -1 || lowerThreshold > 99) {
            throw new IllegalArgumentException("Lower queue threshold " + lowerThreshold + " invalid");
        }
        // Unlike the lower bound, the upper threshold must be -1 or between 1 and 100, so 0 is
        // rejected.
        if (upperThreshold != -1
            && (upperThreshold < 1 || upperThreshold > 100)) {
            throw new IllegalArgumentException("Upper queue threshold " + upperThreshold + " invalid");
        }
        // The order is only checked when the upper threshold is enabled, so lower 50 with upper -1
        // is accepted.
        if (upperThreshold != -1 && lowerThreshold >= upperThreshold) {
            throw new IllegalArgumentException("Lower queue threshold must be less than upper threshold");
        }

        this.conflationEnabled = conflationEnabled;
        // A size below 1 throws here, after the threshold checks have already passed.
        this.maximumQueueSize = requireAtLeast(maximumQueueSize, 1, "maximumQueueSize");
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.throttler = throttler;
        this.maximumQueuedBytes = maximumQueuedBytes;
        this.maximumConnectorBytes = maximumConnectorBytes;

        if (lowerThreshold == -1) {
            messagesLowerThreshold = -1;
        } else {
            // Integer division truncates: size 1000 with lower 25 gives 250, and size 3 with lower
            // 50 gives 150 / 100 = 1.
            messagesLowerThreshold = maximumQueueSize * lowerThreshold / 100;
        }

        // For example, size 10 with upper 5 gives 50 / 100 = 0, which Math.max raises to 1.
        if (upperThreshold == -1) {
            messagesUpperThreshold = -1;
        } else {
            // Queue threshold should not be zero
            messagesUpperThreshold = Math.max(maximumQueueSize * upperThreshold / 100, 1);
        }
    }

    private static int requireAtLeast(int value, int minimum, String name) {
        if (value < minimum) {
            throw new IllegalArgumentException(name + " must be at least " + minimum);
        }
        return value;
    }

    public boolean isConflationEnabled() {
        return conflationEnabled;
    }

    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    public int getLowerThreshold() {
        return lowerThreshold;
    }

    public int getMessagesLowerThreshold() {
        return messagesLowerThreshold;
    }

    public int getMessagesUpperThreshold() {
        return messagesUpperThreshold;
    }

    public int getUpperThreshold() {
        return upperThreshold;
    }

    public InternalThrottler getThrottler() {
        return throttler;
    }

    /**
     * @return the most bytes the queue may hold
     */
    public long getMaximumQueuedBytes() {
        return maximumQueuedBytes;
    }

    /**
     * @return the most bytes the connector lets one session queue
     */
    public long getMaximumConnectorBytes() {
        return maximumConnectorBytes;
    }

    /**
     * The percentages are kept, so the counts scale with the new size: thresholds 25 and 75 give
     * 250 and 750 on 1000 messages, and 500 and 1500 on 2000.
     */
    public OutboundQueueConfiguration withMaximumQueueSize(final int newSize) {
        return new OutboundQueueConfiguration(
            conflationEnabled, newSize, lowerThreshold, upperThreshold, throttler, maximumQueuedBytes, maximumConnectorBytes);
    }

    public OutboundQueueConfiguration withConflation(boolean conflate) {
        return new OutboundQueueConfiguration(
            conflate, maximumQueueSize, lowerThreshold, upperThreshold, throttler, maximumQueuedBytes, maximumConnectorBytes);
    }

    /**
     * An invalid pair throws IllegalArgumentException from the constructor and leaves this
     * instance unchanged.
     */
    public OutboundQueueConfiguration withThresholds(int lower, int upper) {
        return new OutboundQueueConfiguration(
            conflationEnabled, maximumQueueSize, lower, upper, throttler, maximumQueuedBytes, maximumConnectorBytes);
    }

    public OutboundQueueConfiguration withThrottler(final InternalThrottler newThrottler) {
        return new OutboundQueueConfiguration(
            conflationEnabled,
            maximumQueueSize,
            lowerThreshold,
            upperThreshold,
            newThrottler,
            maximumQueuedBytes,
            maximumConnectorBytes);
    }

    /**
     * @param bytes the most bytes the queue may hold, 0 for unbounded
     */
    public OutboundQueueConfiguration withMaximumQueuedBytes(final long bytes) {
        return new OutboundQueueConfiguration(
            conflationEnabled, maximumQueueSize, lowerThreshold, upperThreshold, throttler, unboundedIfZero(bytes),
            maximumConnectorBytes);
    }

    /**
     * @param bytes the most bytes the connector lets one session queue, 0 for no maximum
     */
    public OutboundQueueConfiguration withMaximumConnectorBytes(final long bytes) {
        return new OutboundQueueConfiguration(
            conflationEnabled, maximumQueueSize, lowerThreshold, upperThreshold, throttler, maximumQueuedBytes,
            unboundedIfZero(bytes));
    }

    /**
     * Zero maps to Long.MAX_VALUE, the same value the default uses; every other value, including a
     * negative one, passes through unchanged.
     */
    private static long unboundedIfZero(long bytes) {
        return bytes == 0 ? Long.MAX_VALUE : bytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (conflationEnabled ? 1231 : 1237);
        result = prime * result + maximumQueueSize;
        result = prime * result + lowerThreshold;
        result = prime * result + upperThreshold;
        result = prime * result + throttler.hashCode();
        result = prime * result + Long.hashCode(maximumQueuedBytes);
        result = prime * result + Long.hashCode(maximumConnectorBytes);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OutboundQueueConfiguration other = (OutboundQueueConfiguration) o;
        // The throttler is compared by reference, so two configurations holding equal but distinct
        // throttlers are unequal; the derived counts are not compared because size and percentages
        // determine them.
        return (conflationEnabled == other.conflationEnabled
            && lowerThreshold == other.lowerThreshold
            && upperThreshold == other.upperThreshold
            && maximumQueueSize == other.maximumQueueSize
            && throttler == other.throttler
            && maximumQueuedBytes == other.maximumQueuedBytes
            && maximumConnectorBytes == other.maximumConnectorBytes);
    }

    @Override
    public String toString() {
        // Only the size, the conflation flag, the percentages and the throttler type are shown;
        // the byte limits and derived counts are left out.
        return String.format(
            "size=%d conflation=%b thresholds=[%d, %d] throttler=%s",
            maximumQueueSize,
            conflationEnabled,
            lowerThreshold,
            upperThreshold,
            throttler.getThrottlerType());
    }
}
