package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.session.SessionId;

/**
 * Generates logs for closing clients.
 */
interface CloseLogger {
    /**
     * @param sessionId Id of client
     * @param connectionType Connection type of the client
     * @param reason Reason for closing
     * @param cause Cause of the close, may be null
     */
    void logClosing(final SessionId sessionId, final ConnectionType connectionType,
        final ClientCloseReason reason, final Throwable cause);
}
