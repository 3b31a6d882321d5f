package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;

/**
 * The base class which must be extended by all throttlers.
 * 
 */
public abstract class Throttler implements ClientThrottler {
    private int theLimit;

    private final ClientMultiplexer theMultiplexer;

    /**
     * Constructor
     * 
     * @param multiplexer
     * @param limit
     */
    public Throttler(ClientMultiplexer multiplexer, int limit) {
        theMultiplexer = multiplexer;
        theLimit = limit;
    }

    /**
     * This will always be called before sending any message to the throttled
     * token. Your implementation must make all the necessary state changes and
     * tricks to make sure the following calls to isThrottled are valid.
     * 
     * @return true if next message should be sent to the quiesced client
     */
    public abstract boolean wantsNextMessage();

    /**
     * isThrottled must answer: "if I asked you for a message right now, would
     * you give me one?"
     * <P>
     * i.e. is there capacity for another message?
     * 
     * @return false if you would have wanted to send a message.
     */
    public abstract boolean isThrottled();

    @Override
    public final int getLimit() {
        return theLimit;
    }

    /**
     * Something has throttled us, we want to be kicked back at this future time
     * 
     * @param nextTime The time at which to be rescheduled.
     */
    protected final void scheduleWait(long nextTime) {
        if (theMultiplexer != null) {
            theMultiplexer.scheduleNextWakeup(nextTime);
        }
    }
}
