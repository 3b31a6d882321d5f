package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;

/**
 * The ClientMessagesPerSecondThrottler is used to throttle a MessageQueue at
 * the specified number of messages per second
 * 
 */
public final class ClientMessagesPerSecondThrottler extends PerSecondThrottler {

    /**
     * Constructor
     * 
     * @param multiplexer
     * @param limit
     */
    public ClientMessagesPerSecondThrottler(ClientMultiplexer multiplexer,
        int limit) {
        super(multiplexer, limit);
    }

    @Override
    public final ClientThrottlerType getType() {
        return ClientThrottlerType.MESSAGES_PER_SECOND;
    }

    @Override
    protected int nextSize() {
        return 1;
    }
}
