package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.topic.Topic;

/**
 * Specifies the methods which have to be implemented by an authorisation
 * handler.  These methods are called by Diffusion when a client tries to
 * make a connection, subscribe to a topic, or write (updates/requests)
 * to a topic.
 *
 * @see com.dortaria.diffusion.api.publisher.Publisher
 * @see com.dortaria.diffusion.api.publisher.Client
 */
public interface AuthorisationHandler {
    /**
     * Returns true to accept the connection from the client, otherwise
     * returns false.
     *
     * @param client the client information
     * @return true to accept the connection, otherwise false
     */
    boolean canConnect(Client client);

    /**
     * Returns true to allow subscription by the client, otherwise returns
     * false.
     *
     * @param client the client information
     * @param topic the topic information
     * @return true to allow subscription, otherwise false
     */
    boolean canSubscribe(Client client, Topic topic);


    /**
     * Returns true to allow write operations (updates and requests) to the
     * topic by the client.
     *
     * @param client the client information
     * @param topic the topic information
     * @return true to allow updates and requests to the topic
     */
   boolean canWrite(Client client, Topic topic);
}
