package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.NotThreadSafe;

/**
 * Statistics for a collection of sessions that share a common session configuration.
 * <p>
 * An instance of {@link MultiplexerSessionClassStatistics} <b>MUST</b> be used by a single multiplexer where many
 * sessions are serviced. These instances publish their changes to the shared {@link SessionClassStatistics}
 * in order to allow the inspection of aggregated statistics.
 */
public final class SessionClassStatistics {

    /**
     * Atomic reflection of the aggregate message byte size.
     */
    private final AtomicLong messageBytes;

    /**
     * Constructor for an initially empty session class statistics.
     */
    public SessionClassStatistics() {
        // The total across every multiplexer shard. Shards add to it only when they publish.
        messageBytes = new AtomicLong(0);
    }

    /**
     * Thread-safe.
     * @return the number of bytes of messages queued.
     */
    public long messageBytesQueued() {
        // Includes only changes that shards have published.
        return messageBytes.get();
    }

    /**
     * Create an instance to be used by a multiplexer where the current state is initially synchronised.
     */
    public MultiplexerSessionClassStatistics newMultiplexerShard() {
        // The shard starts from the total as it stands at creation.
        return new MultiplexerSessionClassStatistics(messageBytes);
    }

    /**
     * Statistics for a collection of sessions that share a common configuration and are being multiplexed
     * through one multiplexer. This is unsynchronized state.
     */
    @NotThreadSafe
    public static final class MultiplexerSessionClassStatistics {

        /**
         * Shared atomic state to update to make this data visible outside the multiplexer.
         */
        private final AtomicLong messageBytes;

        /**
         * Private interim state during multiplexer operation to avoid over-contention on the atomic counter.
         */
        @MultiplexerOnly
        private long localMessageBytes = 0;

        /**
         * The fully synchronised value (i.e. after publishing the last increment).
         */
        @MultiplexerOnly
        private long cachedMessageBytes;

        /**
         * Constructor.
         *
         * @param messageBytes the shared message byte counter to update.
         */
        private MultiplexerSessionClassStatistics(AtomicLong messageBytes) {
            this.messageBytes = messageBytes;
            cachedMessageBytes = this.messageBytes.get();
        }

        /**
         * Publish cumulative multiplexer-local changes to the atomic state.
         */
        @MultiplexerOnly
        public void publish() {
            // Skips the atomic update when nothing has changed locally. The total is read either way,
            // which brings in changes other shards have published.
            cachedMessageBytes =
                localMessageBytes != 0 ? messageBytes.addAndGet(localMessageBytes) : messageBytes.get();
            localMessageBytes = 0;
        }

        /**
         * @return the number of bytes of messages queued.
         */
        @MultiplexerOnly
        public long messageBytesQueued() {
            // The last total seen at publish plus unpublished local changes. Other shards' changes
            // appear here after this shard next publishes.
            return cachedMessageBytes + localMessageBytes;
        }

        /**
         * Increase the message byte size by the given amount.
         * @param size - an increment
         */
        @MultiplexerOnly
        public void addMessageBytes(long size) {
            // No atomic operation here; the change becomes visible to other threads only through
            // publish.
            localMessageBytes += size;
        }

        /**
         * Decrease the message byte size by the given amount.
         * @param size - a reduction
         */
        @MultiplexerOnly
        public void subtractMessageBytes(long size) {
            localMessageBytes -= size;
        }
    }
}
