package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.message.ClientPingMessage;

/**
 * Default implementation of a {@link ClientListener}. Responses to specific
 * client events can then be implemented in derived classes, without the need
 * to implement all events.
 *
 */
public class DefaultClientListener implements ClientListener {

    /**
     * Every callback is empty and never throws, so a subclass overrides only the events it
     * handles.
     */
    @Override
    public void clientConnected(final Client client) throws APIException {
     // Default do nothing
    }

    @Override
    public void clientSubscriptionInvalid(final Client client,
        final String topicName) throws APIException {
     // Default do nothing
    }

    @Override
    public void clientResolved(final Client client) throws APIException {
     // Default do nothing
    }

    @Override
    public void clientQueueThresholdReached(final Client client,
        final boolean upper, final int threshold) throws APIException {
     // Default do nothing
    }

    /**
     * This callback takes a ClientConnection rather than a Client because it comes from
     * ClientPingResponseListener.
     */
    @Override
    public void clientPingResponse(final ClientConnection client,
        final ClientPingMessage response) throws APIException {
     // Default do nothing
    }

    @Override
    public void clientClosed(final Client client) throws APIException {
     // Default do nothing
    }
}
