package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;

import org.slf4j.Logger;

/**
 * {@link ServerOutboundMessageQueueFactory.Callbacks} for
 * outbound message queues.
 */
public final class MessageQueueCallbacks implements ServerOutboundMessageQueueFactory.Callbacks {

    private static final Logger LOG = I18nLogger.getLogger(MessageQueueCallbacks.class);

    /**
     * The {@link SessionId} of the owner of the callbacks.
     */
    private final SessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the ID of the session owning the queue.
     */
    public MessageQueueCallbacks(SessionId sessionId) {
        // getOwner and the threshold logging both use this ID, so it must not be null.
        this.sessionId = sessionId;
    }

    /**
     * The queue owner is identified by the session ID's string form.
     */
    @Override
    public String getOwner() {
        return sessionId.toString();
    }

    @Override
    public void notifyLowerThreshold(int threshold) {
        // Reaching a threshold only produces a debug log entry; nothing else happens here.
        LOG.debug("{} has been notified that queue lower threshold has been reached", sessionId);
    }

    @Override
    public void notifyUpperThreshold(int threshold) {
        LOG.debug("{} has been notified that queue upper threshold has been reached", sessionId);
    }

}
