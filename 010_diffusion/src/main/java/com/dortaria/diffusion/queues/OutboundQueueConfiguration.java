package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.queues.throttling.InternalThrottler;

import net.jcip.annotations.Immutable;

/**
 * An immutable structure defining configuration parameters for an outbound
 * queue.
 *
 */
@Immutable
public final class OutboundQueueConfiguration {

    /**
     * The default queue configuration<br>
     * Maximum depth 1000<br>
     * Conflation disabled<br>
     * Auto-fragmentation disabled<br>
     * No thresholds<br>
     * Unthrottled
     */
    public static final OutboundQueueConfiguration DEFAULT_QUEUE_CONFIGURATION =
        new OutboundQueueConfiguration(
            false,
            false,
            1000,
            -1,
            -1,
            InternalThrottler.UNTHROTTLED);

    private final boolean conflationEnabled;
    private final boolean autoFramentationEnabled;
    private final int maximumQueueSize;
    private final int lowerThreshold;
    private final int upperThreshold;
    private final InternalThrottler throttler;
    /**
     * The message counts are derived from the size and the percentages. They are left out of
     * equals and hashCode because they follow from those fields.
     */
    private final int messagesLowerThreshold;
    private final int messagesUpperThreshold;

    /**
     * Constructor.
     *
     * @param configuration
     *            the queue configuration
     */
    public OutboundQueueConfiguration(QueueConfig configuration) {
        // The throttler is always UNTHROTTLED on this path. The same validation applies, so bad
        // values in the QueueConfig throw IllegalArgumentException.
        this(
            configuration.conflates(),
            configuration.autoFragments(),
            configuration.getMaximumDepth(),
            configuration.getLowerThreshold(),
            configuration.getUpperThreshold(),
            InternalThrottler.UNTHROTTLED);
    }

    /**
     * Constructor.
     *
     * @param conflationEnabled
     *            whether conflation is enabled for the queue
     * @param framenationEnabled
     *            whether automatic fragmentation of messages is enabled
     * @param maximumQueueSize
     *            space allocated for the queue
     * @param lowerThreshold
     *            lower threshold for a queue when using thresholds
     * @param upperThreshold
     *            upper threshold for a queue when using thresholds
     * @param throttler
     *            the throttler to use for the queue
     */
    OutboundQueueConfiguration(
        boolean conflationEnabled,
        boolean framenationEnabled,
        int maximumQueueSize,
        int lowerThreshold,
        int upperThreshold,
        InternalThrottler throttler) {

        // The size must be at least 1. No upper bound is checked here.
        if (maximumQueueSize < 1) {
            throw new IllegalArgumentException(
                "maximumQueueSize must be positive");
        }
        // The lower threshold is a percentage from 0 to 99, or -1 meaning there is no lower
        // threshold.
        if (lowerThreshold < -1 || lowerThreshold > 99) {
            throw new IllegalArgumentException(
                "Lower queue threshold " + lowerThreshold + " invalid");
        }
        // The upper threshold is a percentage from 1 to 100, or -1 meaning there is no upper
        // threshold.
        if (upperThreshold != -1
            && (upperThreshold < 1 || upperThreshold > 100)) {
           throw new IllegalArgumentException(
               "Upper queue threshold " + upperThreshold + " invalid");
        }
        // Ordering is only enforced when an upper threshold is set. With upper at -1, any lower
        // value from -1 to 99 is accepted.
        if (upperThreshold != -1 && lowerThreshold >= upperThreshold) {
            throw new IllegalArgumentException(
                "Lower queue threshold must be less than upper threshold");
        }
        this.conflationEnabled = conflationEnabled;
        this.autoFramentationEnabled = framenationEnabled;
        this.maximumQueueSize = maximumQueueSize;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.throttler = throttler;
        // -1 carries through as "no threshold" in the message counts too.
        if (lowerThreshold == -1) {
            messagesLowerThreshold = -1;
        } else {
            // Integer division truncates. For example, size 1000 at 25% gives 250, size 3 at 50%
            // gives 1, and size 1 at 50% gives 0. The lower count may be 0.
            messagesLowerThreshold = maximumQueueSize * lowerThreshold / 100;
        }
        if (upperThreshold == -1) {
            messagesUpperThreshold = -1;
        } else {
            // The count is clamped to at least 1, so a set upper threshold never becomes 0
            // messages. For example, size 5 at 10% gives 50 / 100 = 0, which is raised to 1.
            messagesUpperThreshold = Math.max(maximumQueueSize * upperThreshold / 100, 1);
        }
    }

    /**
     * @return <code>true</code> if conflation is enabled for the queue
     */
    public boolean isConflationEnabled() {
        return conflationEnabled;
    }

    /**
     * @return <code>true</code> if automatic message fragmentation is enabled
     *         for the connection.
     */
    public boolean isAutoFramentationEnabled() {
        return autoFramentationEnabled;
    }

    /**
     * @return maximum size of the queue
     */
    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    /**
     * Get the lower threshold as a percentage.
     *
     * @return the lower threshold
     */
    public int getLowerThreshold() {
        return lowerThreshold;
    }

    /**
     * Get the lower threshold as a number of messages.
     *
     * @return the lower threshold
     */
    int getMessagesLowerThreshold() {
        return messagesLowerThreshold;
    }

    /**
     * Get the upper threshold as a number of messages.
     *
     * @return the upper threshold
     */
    int getMessagesUpperThreshold() {
        return messagesUpperThreshold;
    }

    /**
     * Get the upper threshold as a percentage.
     *
     * @return the upper threshold
     */
    public int getUpperThreshold() {
        return upperThreshold;
    }

    /**
     * @return the throttler to use for the queue.
     */
    public InternalThrottler getThrottler() {
        return throttler;
    }

    /**
     * Returns a copy of this configuration with a new maximum queue size.
     *
     * @param newSize new maximum queue size
     *
     * @return copy of this configuration with new size
     */
    public OutboundQueueConfiguration withMaximumQueueSize(int newSize) {
        // Each with* copy goes through the validating constructor. Invalid values throw, and the
        // message counts are recomputed for the new settings.
        return new OutboundQueueConfiguration(
            conflationEnabled,
            autoFramentationEnabled,
            newSize,
            lowerThreshold,
            upperThreshold,
            throttler);
    }

    /**
     * Returns a copy of this configuration with new conflation setting.
     *
     * @param conflate
     *                the new conflation setting
     *
     * @return copy of this configuration with conflate setting
     */
    public OutboundQueueConfiguration withConflation(boolean conflate) {
        return new OutboundQueueConfiguration(
            conflate,
            autoFramentationEnabled,
            maximumQueueSize,
            lowerThreshold,
            upperThreshold,
            throttler);
    }

    /**
     * Returns a copy of this configuration with new thresholds.
     *
     * @param lower
     *                the lower threshold as a percentage
     * @param upper
     *                 the upper threshold as a percentage
     *
     * @return copy of this configuration with thresholds
     */
    public OutboundQueueConfiguration withThresholds(int lower, int upper) {
        // Both thresholds are replaced together, so the lower-below-upper check sees the new pair
        // rather than a mix of old and new.
        return new OutboundQueueConfiguration(
            conflationEnabled,
            autoFramentationEnabled,
            maximumQueueSize,
            lower,
            upper,
            throttler);
    }

    /**
     * Returns a copy of this configuration with a new throttler.
     *
     * @param newThrottler
     *            the new throttler
     *
     * @return copy of this configuration with new throttler
     */
    public OutboundQueueConfiguration withThrottler(InternalThrottler newThrottler) {
        return new OutboundQueueConfiguration(
            conflationEnabled,
            autoFramentationEnabled,
            maximumQueueSize,
            lowerThreshold,
            upperThreshold,
            newThrottler);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (autoFramentationEnabled ? 1231 : 1237);
        result = prime * result + (conflationEnabled ? 1231 : 1237);
        result = prime * result + maximumQueueSize;
        result = prime * result + lowerThreshold;
        result = prime * result + upperThreshold;
        // The throttler must be non-null here and in toString. The constructor does not check for
        // null.
        result = prime * result + throttler.hashCode();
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
        return
            this.autoFramentationEnabled == other.autoFramentationEnabled
            && this.conflationEnabled == other.conflationEnabled
            && this.lowerThreshold == other.lowerThreshold
            && this.upperThreshold == other.upperThreshold
            && this.maximumQueueSize == other.maximumQueueSize
            && this.throttler == other.throttler;
    }

    @Override
    public String toString() {
        // The thresholds are shown as percentages, not message counts.
        return String.format(
            "size=%d conflation=%b fragmentation=%b thresholds=[%d, %d] throttler=%s",
            maximumQueueSize,
            conflationEnabled,
            autoFramentationEnabled,
            lowerThreshold,
            upperThreshold,
            throttler.getThrottlerType());
    }

}
