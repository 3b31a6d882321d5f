package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.ClientPingResponseListener;

/**
 * Listens for a client to initiate or close a session with the server.
 *
 * @see com.dortaria.diffusion.api.message.ClientPingResponseListener
 */
public interface ClientListener extends ClientPingResponseListener {

    /**
     * Called when a client has successfully connected.
     *
     * @param client the client
     * @throws APIException if the client connection was not handled properly
     */
    void clientConnected(final Client client) throws APIException;

    /**
     * Called when a client session has closed.
     *
     * @param client the client
     * @throws APIException if the client closure was not handled properly
     */
    void clientClosed(final Client client) throws APIException;

    /**
     * Called when a client's subscription to a topic name is invalid.
     *
     * @param client the client
     * @param topicName the topic name
     * @throws APIException if the client subscription validity was not handled
     * properly
     */
    void clientSubscriptionInvalid(final Client client,
            final String topicName) throws APIException;

    /**
     * Called when a client's host is resolved after connection.
     *
     * @param client the client
     * @throws APIException if the client resolution was not handled properly
     */
    void clientResolved(final Client client) throws APIException;

    /**
     * Called when a queue notification threshold is reached.
     *
     * @param client
     *            the client
     * @param upper
     *            if this is the upper threshold
     * @param threshold
     *            the threshold level
     * @throws APIException
     *             if the client queue threshold was not handled properly
     */
    void clientQueueThresholdReached(final Client client, final boolean upper,
            final int threshold) throws APIException;
}
