package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;

/**
 * A client validator for connection and subscription attempts.
 */
public interface ClientValidator {

    /**
     * @param client
     *            A new client connection attempt
     * @return <code>true</code> if the connection is valid, <code>false</code> otherwise
     */
    boolean canConnect(Client client);

    /**
     * @param policy
     *            The subscription validation policy, may be null
     * @param client
     *            Client making the request
     * @param topic
     *            Topic specified in the request
     * @return <code>true</code> if the request is valid, <code>false</code> otherwise
     */
    boolean canSubscribe(SubscriptionValidationPolicyConfig policy, Client client, Topic topic);

    /**
     * [@InternalUseOnly]
     *
     * Verifies if the client is valid for the policy
     *
     * @param policy
     *            The policy to use
     * @param client
     *            Client to check
     * @return <code>true</code> if the client satisfies the policy, <code>false</code> otherwise.
     */
    boolean isClientValidForPolicy(ValidationPolicyConfig policy, Client client);

    /**
     * Verify whether the given {@link Client} can subscribe to the given {@link Topic}.
     *
     * @param client
     *            the client
     * @param topic
     *            the topic
     * @return true if the subscription is allowed
     * @throws AuthorisationException
     *             if the subscription is rejected by a subscription validation policy
     */
    boolean canSubscribe(Client client, Topic topic)
        throws AuthorisationException;
}
