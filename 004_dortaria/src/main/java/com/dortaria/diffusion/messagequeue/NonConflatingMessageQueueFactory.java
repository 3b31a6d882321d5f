package com.dortaria.diffusion.messagequeue;

import net.jcip.annotations.Immutable;

/**
 * Message queue factory that creates non-conflating queues that respect the
 * original message sequence.
 *
 */
@Immutable
public final class NonConflatingMessageQueueFactory implements OutboundMessageQueueFactory {

    @Override
    public OutboundMessageQueue create(
            OutboundQueueConfiguration initialConfiguration,
            Callbacks callbacks) {

        // Each call builds a fresh underlying queue, so no two outbound queues share stored
        // messages.
        return new OutboundMessageQueueImpl(
            initialConfiguration,
            new NonConflatingMessageQueue(),
            callbacks);
    }
}
