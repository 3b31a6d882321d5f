package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.data.TopicIdGenerator;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of the topic identifier generator.
 *
 * This implementation always returns an incrementing unique identifier starting at zero.
 */
@ThreadSafe
public final class TopicIdGeneratorImpl implements TopicIdGenerator {

    /**
     * Static, so every generator instance shares one counter, and IDs are unique across all
     * instances in the class loader.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    @Override
    public int nextTopicId() {
        // getAndIncrement returns the pre-increment value, so the first ID is 0. The last ID
        // returned is Integer.MAX_VALUE - 2 (2147483645); MAX_VALUE - 1 plus 2 overflows negative
        // and throws.
        int idValue = NEXT.getAndIncrement();

        // Fail once the identifiers approach the top of the positive integer range
        if (idValue + 2 < 0) {
            throw new IllegalStateException("Positive integers to create topic ids from have been exhausted");
        }
        return idValue;
    }
}
