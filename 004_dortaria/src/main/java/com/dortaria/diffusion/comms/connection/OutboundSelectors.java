package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.UnifiedSelector;

/**
 * Interface to obtain selectors to be used for
 * connections initiated by the server.
 */
public interface OutboundSelectors {

    /**
     * @return The next {@code UnifiedSelector} to use.
     */
    UnifiedSelector nextSelector();
}
