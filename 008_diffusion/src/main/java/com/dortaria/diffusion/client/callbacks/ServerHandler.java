package com.dortaria.diffusion.client.callbacks;

import com.dortaria.diffusion.client.features.RegisteredHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler registered with the server.
 */
public interface ServerHandler {

    /**
     * The handler is registered and active.
     *
     * @param registeredHandler the registration, which can close the handler
     */
    void onActive(RegisteredHandler registeredHandler);

    /**
     * The handler is closed: no further events come.
     */
    void onClose();

    /**
     * Logging implementations of the methods of a ServerHandler, for implementations to extend.
     */
    class Default {
        private static final Logger LOG = LoggerFactory.getLogger(ServerHandler.Default.class);

        public void onActive(RegisteredHandler registeredHandler) {
            LOG.debug("{} - Active: {}", this, registeredHandler);
        }

        public void onClose() {
            LOG.debug("{} - Closed", this);
        }
    }
}
