/*
 * Gives empty bodies for the ClientListener callbacks listed here, so a subclass can override only
 * the events it cares about. Each method returns without using its arguments.
 */
package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Default implementations of ClientListener callbacks
 *
 */
public class DefaultClientListener implements ClientListener {

    /* ==== ClientListener ==== */

    @Override
    public void clientConnected(Client client) {
        // No default behaviour
    }

    @Override
    public void clientSubscriptionInvalid(Client client, String topicSelector) {
        // No default behaviour
    }

    /**
     * Ignores the rejected selector and header paths; override this to log or answer a refused
     * fetch.
     */
    @Override
    public void clientFetchInvalid(Client client, String topicSelector, List<String> headers) {
    }

    @Override
    public void clientSendInvalid(Client client, TopicMessage message) {
    }

    @Override
    public void clientResolved(Client client) {
        // No default behaviour
    }

    /**
     * The upper flag says whether the queue crossed the threshold going up or going down, and
     * messageQueueSize gives the size at that crossing.
     */
    @Override
    public void clientQueueThresholdReached(Client client, boolean upper, int messageQueueSize) {
        // No default behaviour
    }

    @Override
    public void clientPingResponse(ClientConnection pingClient, ClientPingMessage deltas) {
        // No default behaviour
    }

    @Override
    public void clientCredentials(Client client, Credentials credentials) {
        // No default behaviour
    }

    /**
     * An override can call getCloseReason on the client here, and then isRecoverable, to decide
     * whether it may reconnect.
     */
    @Override
    public void clientClosed(Client theClient) {
        // No default behaviour
    }
}
