package com.dortaria.diffusion.api.publisher;

/**
 * Represents a throttler installed on a {@link Client}.
 */
public interface ClientThrottler {

    /** @return the type of the throttler. */
    public ClientThrottlerType getType();

    /** @return the current limit for the throttler. */
    public int getLimit();
}
