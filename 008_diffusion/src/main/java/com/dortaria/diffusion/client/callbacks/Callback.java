package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback interface for the outcome of an operation.
 */
public interface Callback {

    /**
     * The operation failed.
     *
     * @param errorReason the reason
     */
    void onError(ErrorReason errorReason);

    /**
     * The outcome of the operation is unknown, for example because the session closed first.
     */
    void onDiscard();

    /**
     * Logging implementations of the methods of a Callback, for implementations to extend.
     */
    class Default {
        private static final Logger LOG = LoggerFactory.getLogger(Callback.Default.class);

        public void onError(ErrorReason errorReason) {
            LOG.warn("{} - Failed: {}", this, errorReason);
        }

        public void onDiscard() {
            LOG.debug("{} - Discarded", this);
        }
    }
}
