package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Map;

/**
 * The interface used to notify listeners of session events.
 */
public interface SessionEventNotifier {

    /**
     * Session opened.
     *
     * @param newProperties the properties of the new session
     */
    void onSessionOpen(SessionProperties newProperties);

    /**
     *  Session properties updated.
     *
     * @param changedProperties the previously set values of any changed properties
     * @param newProperties     the new properties of the session.
     */
    void onSessionUpdate(Map<String, String> changedProperties, SessionProperties newProperties);

    /**
     * Session failed over.
     *
     * @param changedProperties the properties that have changed
     * @param newProperties     the resulting properties
     */
    void onSessionFailover(Map<String, String> changedProperties, SessionProperties newProperties);

    /**
     * Session reconnected.
     *
     * @param changedProperties the properties that have changed with the values before the reconnect.
     * @param newProperties     the new properties to be used
     */
    void onSessionReconnect(Map<String, String> changedProperties, SessionProperties newProperties);

    /**
     * Session disconnected.
     *
     * @param properties             the properties in force during the disconnect
     * @param awaitingReconnection   true if the client is awaiting reconnection
     */
    void onSessionDisconnect(SessionProperties properties, boolean awaitingReconnection);

    /**
     * Session closed.
     *
     * @param reason                 the CloseReason to use
     * @param closingProperties      the properties in force during shutdown
     */
    void onSessionClose(ClientControl.CloseReason reason, SessionProperties closingProperties);

}
