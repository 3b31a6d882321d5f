package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Event which is executed on the multiplexer.
 * <P>
 * Implementors should mutate state through the arguments of handleEvent().
 *
 * @see Multiplexer
 */
public interface MultiplexerEvent {
    /**
     * Handle this event on the multiplexer thread.
     *
     * @param theMultiplexer Instance of Multiplexer on which this event is
     *                       being handled.
     * @param clientBucket For processing a client after an operation on the
     *                     multiplexer thread.
     */
    void handleEvent(Multiplexer theMultiplexer,
                     Bucket<MultiplexerClient> clientBucket);

}
