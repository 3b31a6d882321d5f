package com.dortaria.diffusion.topics.delay.store;

/**
 * An egress of delayed events to a topic tree
 */
public interface DelayQueueDrain extends DelayQueueConsumer {

    /**
     * Flush any writes.
     */
    void flush();
}
