package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NetworkContext;

/**
 * A pool of {@link NetworkContext}s that hands them out in turn.
 */
public interface NetworkContextPool {

    /**
     * @return the next network context
     */
    NetworkContext next();
}
