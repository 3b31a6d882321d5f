package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Base class client throttler implementations
 *
 */
public abstract class Throttler implements ClientThrottler {

    /**
     * The limit used to calculate throttle point(s)
     */
    private final int theLimit;

    /**
     * Multiplexer client used to wake up the multiplexer when a throttled
     * client is ready to be told there is more data
     */
    private final MultiplexerClient theMultiplexerClient;

    /**
     * Constructor
     *
     * @param multiplexerClient
     * @param limit
     */
    public Throttler(MultiplexerClient multiplexerClient, int limit) {
        this.theMultiplexerClient = multiplexerClient;
        this.theLimit = limit;
    }

    /**
     * Can the client want or wait for the next message
     *
     * @return true if the client can handle the next message (this value when
     *         false may not become immediately true so when rechecking or true
     *         is returned it is expected that the {@link #isThrottled()} method
     *         should be called to allow for change in state
     */
    public abstract boolean wantsNextMessage();

    /**
     * Has this client been throttled
     *
     * @return true if the client should not be sent anymore messages
     */
    public abstract boolean isThrottled();

    /**
     * Returns the throttler type
     *
     * @return throttler type
     */
    public abstract MessageQueuePolicy.ThrottlerType getThrottlerType();


    /**
     * Return the limit used to calculate throttle point(s)
     *
     * @return the limit
     */
    @Override
    public final int getLimit() {
        return theLimit;
    }

    /**
     * Schedule the next wake up time if the client is throttled
     *
     * @param intervalMS
     */
    protected final void scheduleNextWakeup(long intervalMS) {
        Multiplexer multiplexer;
        if (theMultiplexerClient != null) {
            multiplexer = theMultiplexerClient.getMultiplexer();
        } else {
            multiplexer = null;
        }

        if (multiplexer != null) {
            //Schedule for the next throttle time

            multiplexer.scheduleNextWakeup(theMultiplexerClient, intervalMS);
        }
    }
}
