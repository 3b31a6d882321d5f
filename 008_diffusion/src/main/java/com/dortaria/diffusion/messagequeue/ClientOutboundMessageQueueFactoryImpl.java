package com.dortaria.diffusion.messagequeue;

import java.util.ArrayDeque;

import net.jcip.annotations.Immutable;

/**
 * Creates non-conflating queues that keep the original message sequence. The queues are used on
 * the multiplexer thread only, so the underlying queue need not be thread safe.
 */
@Immutable
public final class ClientOutboundMessageQueueFactoryImpl implements ClientOutboundMessageQueueFactory {

    @Override
    public OutboundMessageQueue create(OutboundQueueConfiguration configuration) {
        // Each call builds a fresh underlying queue, so no two outbound queues share messages.
        return new OutboundMessageQueueImpl(configuration, new ArrayDeque<>());
    }
}
