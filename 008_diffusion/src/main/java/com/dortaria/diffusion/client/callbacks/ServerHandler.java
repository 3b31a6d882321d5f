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
     * A handler that logs its events.
     */
    class Default implements ServerHandler {
        private static final Logger LOG = LoggerFactory.getLogger(ServerHandler.Default.class);

        @Override
        public void onActive(RegisteredHandler registeredHandler) {
            LOG.debug("{} - Active: {}", this, registeredHandler);
        }

        @Override
        public void onClose() {
            LOG.debug("{} - Closed", this);
        }
    }
}
