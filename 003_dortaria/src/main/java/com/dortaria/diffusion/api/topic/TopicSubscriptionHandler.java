package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.AuthorisationException;

/**
 * Diffusion topic subscription handler.
 *
 * <p>Instances of this interface validate requests by a {@link TopicClient}
 * to subscribe to a {@link Topic}.</p>
 */
public interface TopicSubscriptionHandler
{
    /**
     * Request validation of a subscribing client to a topic.
     *
     * @param client to which subscription will apply if allowed
     * @param topic  to which subscription will apply if allowed
     * @return false to deny the subscription, true otherwise
     * @throws AuthorisationException if permission to subscribe is not granted
     */
    boolean clientSubscriptionRequest(TopicClient client,
        Topic topic) throws AuthorisationException;
}
