package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;

/**
 * Can throttle on simplistic volume items "per second" within the server.
 * <P>
 * Extend me and implement nextSize() then you're done - nextSize should be
 * something like "the size of the message I consider next" e.g. for a byte
 * throttle declare nextSize to be "the size of the next message I see" whereas
 * for some imaginary "byte skip" throttler we'd choose nextSize to be the size
 * of the message we had sent previously.
 * 
 */
public abstract class PerSecondThrottler extends Throttler {
    private static final long SECOND = 1000L;

    private long theCurrentSecond = 0L;
    private int theCurrentSecondVolume = 0;
    private long theNextTime = 0L;

    /**
     * Constructor
     * 
     * @param multiplexer
     * @param limit
     */
    public PerSecondThrottler(ClientMultiplexer multiplexer, int limit) {
        super(multiplexer, limit);
    }

    @Override
    public synchronized boolean isThrottled() {
        return (theNextTime > TimeService.getCurrentTimeMillis());
    }

    @Override
    public final synchronized boolean wantsNextMessage() {
        long now = TimeService.getCurrentTimeMillis();

        if (now >= theNextTime) {
            theNextTime = 0;

            // If we haven't done anything before, this is our first second,
            // whatever that is
            long second = now / SECOND;
            if (theCurrentSecond == 0L) {
                theCurrentSecond = second;

            }

            // we're on the correct second
            if (second == theCurrentSecond) {
                theCurrentSecondVolume += nextSize();

                // over the limit: throttle until the next second
                if (theCurrentSecondVolume > getLimit()) {
                    theNextTime = (theCurrentSecond + 1) * SECOND;
                    scheduleWait(theNextTime);
                    return false;
                }

                // haven't had enough yet
                else {
                    return true;
                }
            } else {
                theCurrentSecond = second;
                theCurrentSecondVolume = nextSize();
                return true;
            }
        }

        // still throttled
        else {
            return false;
        }
    }

    /**
     * To implement in each particular case what nextSize means. See class
     * description
     * 
     * @return
     */
    protected abstract int nextSize();
}
