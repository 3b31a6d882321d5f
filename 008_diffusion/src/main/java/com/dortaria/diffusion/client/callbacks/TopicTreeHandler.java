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
     * A handler that logs its events.
     */
    class Default implements TopicTreeHandler {
        private static final Logger LOG = LoggerFactory.getLogger(TopicTreeHandler.Default.class);

        @Override
        public void onRegistered(String topicPath, Registration registration) {
            LOG.debug("{} - Registered for {}", this, topicPath);
        }

        @Override
        public void onClose(String topicPath) {
            LOG.debug("{} - Closed for {}", this, topicPath);
        }

        @Override
        public void onError(String topicPath, ErrorReason errorReason) {
            LOG.warn("{} - Failed for {}: {}", this, topicPath, errorReason);
        }
    }
}
