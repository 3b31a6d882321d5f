package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback interface for the outcome of an operation, given the context the caller attached to it.
 *
 * @param <C> the context type
 */
public interface ContextCallback<C> {

    /**
     * The operation failed.
     *
     * @param context the context
     * @param errorReason the reason
     */
    void onError(C context, ErrorReason errorReason);

    /**
     * The outcome of the operation is unknown, for example because the session closed first.
     *
     * @param context the context
     */
    void onDiscard(C context);

    /**
     * Logging implementations of the methods of a context callback, for implementations to extend.
     *
     * @param <C> the context type
     */
    class Default<C> {
        private static final Logger LOG = LoggerFactory.getLogger(ContextCallback.Default.class);

        public void onError(C context, ErrorReason errorReason) {
            LOG.warn("{} - Failed, context={}: {}", this, context, errorReason);
        }

        public void onDiscard(C context) {
            LOG.debug("{} - Discarded, context={}", this, context);
        }
    }
}
