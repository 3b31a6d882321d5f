/*
 * Callbacks for an outbound message queue owned by a single session. The owner is reported as the
 * session ID's string form, and threshold crossings are only logged at debug level.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;

import org.slf4j.Logger;

final class MessageQueueCallbacks implements ServerOutboundMessageQueueFactory.Callbacks {

    private static final Logger LOG = I18nLogger.getLogger(MessageQueueCallbacks.class);

    private final SessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the owner of the queue
     */
    MessageQueueCallbacks(
        SessionId sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getOwner() {
        return sessionId.toString();
    }

    @Override
    public void notifyLowerThreshold(int threshold) {
        // The threshold argument is not logged; only the session ID appears in the message.
        LOG.debug("{} has been notified that queue lower threshold has been reached", sessionId);
    }

    @Override
    public void notifyUpperThreshold(int threshold) {
        LOG.debug("{} has been notified that queue upper threshold has been reached", sessionId);
    }
}
