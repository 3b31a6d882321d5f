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
     * A stream that logs its end.
     */
    class Default implements Stream {
        private static final Logger LOG = LoggerFactory.getLogger(Stream.Default.class);

        @Override
        public void onClose() {
            LOG.debug("{} - Closed", this);
        }

        @Override
        public void onError(ErrorReason errorReason) {
            LOG.warn("{} - Failed: {}", this, errorReason);
        }
    }
}
