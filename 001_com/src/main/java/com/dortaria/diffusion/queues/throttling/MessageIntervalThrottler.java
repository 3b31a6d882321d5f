package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;

/**
 * The MessageIntervalThrottler is a ClientThrottler that is used to throttle at
 * a specified minimum interval between messages, specified in milliseconds.
 * 
 */
public final class MessageIntervalThrottler extends Throttler {
    private long theNextTime = 0L;

    /**
     * Constructor
     * 
     * @param multiplexer The multiplexer to delegate oversized throttles to.
     * @param limit        minimum period between messages in milliseconds.
     */
    public MessageIntervalThrottler(ClientMultiplexer multiplexer, int limit) {
        super(multiplexer, limit);
        theNextTime = TimeService.getCurrentTimeMillis();
    }

    @Override
    public synchronized boolean isThrottled() {
        return (theNextTime > TimeService.getCurrentTimeMillis());
    }

    @Override
    public synchronized boolean wantsNextMessage() {
        long currentTime = TimeService.getCurrentTimeMillis();
        if (currentTime >= theNextTime) {
            theNextTime = currentTime + getLimit();
            return true;
        }

        scheduleWait(theNextTime);
        return false;
    }

    @Override
    public ClientThrottlerType getType() {
        return ClientThrottlerType.MESSAGE_INTERVAL;
    }
}
