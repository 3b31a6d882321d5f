/*
 * Creates outbound message queues by wrapping a new NonConflatingMessageQueue in an
 * OutboundMessageQueueImpl, along with the caller's configuration and callbacks.
 */
package com.dortaria.diffusion.queues;

import net.jcip.annotations.Immutable;

/**
 * Factory to create non-conflating {@link OutboundMessageQueue} instances.
 */
@Immutable
public final class NonConflatingMessageQueueFactory implements OutboundMessageQueueFactory {

    @Override
    public OutboundMessageQueue create(
        OutboundQueueConfiguration outboundQueueConfiguration,
        OutboundMessageQueueFactory.Callbacks callbacks) {
        // Each call builds its own NonConflatingMessageQueue, so two queues returned by this
        // factory never share an inner queue.
        return new OutboundMessageQueueImpl(
            outboundQueueConfiguration,
            new NonConflatingMessageQueue(),
            callbacks);
    }
}
