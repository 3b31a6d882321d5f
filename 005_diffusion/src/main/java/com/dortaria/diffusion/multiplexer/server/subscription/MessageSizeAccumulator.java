/*
 * Sums the byte lengths of the values or deltas in a topic's subscription messages; one instance
 * can serve many topics in turn, as each total starts again from zero.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import net.jcip.annotations.NotThreadSafe;

/**
 * Basic messages size accumulator.
 *
 */
@NotThreadSafe
final class MessageSizeAccumulator {

    private long size;

    /**
     * Constructor.
     */
    MessageSizeAccumulator() {
        size = 0;
    }

    private void consume(TopicMessageSource source) {
        size += source.valueOrDelta().length;
    }

    long totalMessageSize(TopicLoadMessages source) {
        // The field outlives each call, so it must be cleared here.
        size = 0;
        source.forEach(TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES, this::consume);
        return size;
    }
}
