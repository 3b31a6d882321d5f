package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream of events that ends with {@link #onClose()} or {@link #onError(ErrorReason)}.
 */
public interface Stream {

    /**
     * The stream is closed: no further events come.
     */
    void onClose();

    /**
     * The stream failed: no further events come.
     *
     * @param errorReason the reason
     */
    void onError(ErrorReason errorReason);

    /**
     * Logging implementations of the methods of a Stream, for implementations to extend.
     */
    class Default {
        private static final Logger LOG = LoggerFactory.getLogger(Stream.Default.class);

        public void onClose() {
            LOG.debug("{} - Closed", this);
        }

        public void onError(ErrorReason errorReason) {
            LOG.warn("{} - Failed: {}", this, errorReason);
        }
    }
}
