package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler registered with the server for a branch of the topic tree.
 */
public interface TopicTreeHandler {

    /**
     * The handler is registered for the branch.
     *
     * @param topicPath the path of the branch
     * @param registration the registration, which can close the handler
     */
    void onRegistered(String topicPath, Registration registration);

    /**
     * The handler is closed: no further events come.
     *
     * @param topicPath the path of the branch
     */
    void onClose(String topicPath);

    /**
     * The handler failed: no further events come.
     *
     * @param topicPath the path of the branch
     * @param errorReason the reason
     */
    void onError(String topicPath, ErrorReason errorReason);

    /**
     * Logging implementations of the methods of a TopicTreeHandler, for implementations to extend.
     */
    class Default {
        private static final Logger LOG = LoggerFactory.getLogger(TopicTreeHandler.Default.class);

        public void onRegistered(String topicPath, Registration registration) {
            LOG.debug("{} - Registered for {}", this, topicPath);
        }

        public void onClose(String topicPath) {
            LOG.debug("{} - Closed for {}", this, topicPath);
        }

        public void onError(String topicPath, ErrorReason errorReason) {
            LOG.warn("{} - Failed for {}: {}", this, topicPath, errorReason);
        }
    }
}
