package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * An interface implemented by developers to allow access control of Clients connecting and subscribing
 * to topics.
 */
public interface AuthorisationHandler {

    /**
     * Determines whether the credentials supplied by a Client are valid given the
     * information presented at connection.
     *
     * The information to determine whether the credentials are valid, might include (but
     * are not limited to) whois and geoip data and certificate information connected to the
     * data presented.
     *
     * @param client The Client attempting to authorise itself
     * @param credentials The credentials supplied by the Client.
     * @return Whether the supplied credentials are valid.
     */
    boolean credentialsSupplied(Client client, Credentials credentials);

    /**
     * Determines whether the supplied credentials are allowed to connect.
     *
     * @param client The Client attempting to authorise itself
     * @return Whether the supplied credentials can connect.
     */
    boolean canConnect(Client client);

    /**
     * Determines whether the supplied credentials are allowed to subscribe to the TopicSelector provided.
     *
     * @param client The Client attempting to authorise itself
     * @param selector a TopicSelector
     * @return Whether the supplied credentials can subscribe to the TopicSelector provided.
     */
    boolean canSubscribe(Client client, TopicSelector selector);

    /**
     * Determines whether the supplied credentials are allowed to subscribe to the Topic provided.
     *
     * @param client The Client attempting to authorise itself
     * @param topic A Topic
     * @return Whether the supplied credentials can subscribe to the Topic provided.
     */
    boolean canSubscribe(Client client, Topic topic);

    /**
     * Determines whether the supplied credentials are allowed to write to the topic provided.
     * <p>
     * This check is made before updates on any Topic, before the message is processed but after the
     * message is received.
     *
     * @param client The Client attempting to authorise itself
     * @param topic A Topic
     * @return Whether the supplied credentials can write to the Topic provided.
     */
    boolean canWrite(Client client, Topic topic);

    /**
     * Determines whether the supplied credentials are allowed to fetch from the TopicSelector provided.
     *
     * @param client The Client attempting to authorise itself
     * @param selector a TopicSelector
     * @return Whether the supplied credentials can fetch from the TopicSelector provided.
     */
    boolean canFetch(Client client, TopicSelector selector);

    /**
     * Determines whether the supplied credentials are allowed to fetch from the Topic provided.
     *
     * @param client The Client attempting to authorise itself
     * @param topic A Topic
     * @return Whether the supplied credentials can fetch from the Topic provided.
     */
    boolean canFetch(Client client, Topic topic);

}
