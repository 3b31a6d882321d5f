package com.dortaria.diffusion.api.publisher;

/**
 * Represents a client throttle on a publisher. A <code>ClientThrottler</code>
 * consists of the {@link ClientThrottlerType} and an associated limit.
 */
@Deprecated
public interface ClientThrottler {

    /**
     * Get the {@link ClientThrottlerType} of this throttler.
     * @return the type
     */
    ClientThrottlerType getType();

    /**
     * The limit of the throttle.
     *
     * @return the limit
     *
     * @see ClientThrottlerType
     */
    int getLimit();

}
