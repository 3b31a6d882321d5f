package com.dortaria.diffusion.messagequeue;

/**
 * A factory of the outbound message queues of client sessions.
 */
public interface ClientOutboundMessageQueueFactory {

    /**
     * Create a message queue.
     *
     * @param configuration the queue configuration
     * @return a message queue
     */
    OutboundMessageQueue create(OutboundQueueConfiguration configuration);
}
