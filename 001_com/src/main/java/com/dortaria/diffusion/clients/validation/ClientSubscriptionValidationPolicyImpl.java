/*
 * Decides whether a client may subscribe to a topic. The inherited checkCanValidate runs first;
 * the policy data then decides whether its topic selectors cover the topic and, only if they do,
 * whether its whitelist or blacklist admits the client. Unlike the connection policy, the caller
 * supplies the name, and save goes through ClientValidationPolicyManager.saveSubscriptionPolicy.
 */
package com.dortaria.diffusion.clients.validation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientSubscriptionValidationPolicy;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * Implementation of the ClientSubscriptionValidationPolicy
 */
final class ClientSubscriptionValidationPolicyImpl extends ClientValidationPolicyImpl implements
    ClientSubscriptionValidationPolicy
{
    /**
     * Constructor
     * @param name name of the policy
     * @param data data for the policy
     */
    ClientSubscriptionValidationPolicyImpl(String name, ClientValidationPolicyData data)
    {
        super(name, data);
    }

    /** {@inheritDoc} */
    @Override public TopicSet getTopics()
    {
        return getData().getTopics();
    }
    
    /** {@inheritDoc} */
    @Override public boolean isSubscriptionValid(Client client, Topic topic) throws APIException
    {
        checkCanValidate(client);

        ClientValidationPolicyData data = getData();
        if (data.appliesToTopic(topic))
        {
            return data.isClientAllowed(client);
        }
        else
        {
            // Topics outside the policy's selectors are allowed, so a null topic, which
            // appliesToTopic rejects, is also allowed here.
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override public void save() throws APIException
    {
        ClientValidationPolicyManager.saveSubscriptionPolicy(this);
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
        return "Client Subscription Validation Policy '" + getName() + "'";
    }
}
