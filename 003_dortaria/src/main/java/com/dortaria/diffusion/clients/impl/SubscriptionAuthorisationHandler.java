/*
 * Filters a subscription's topic list down to topics the client is authorised to subscribe to,
 * then passes the survivors to the next handler in the chain. A denied topic can also exclude its
 * children without checking them, because each topic's parent is looked up among the topics
 * already rejected. Unsubscription is forwarded unchanged.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.internal.topic.InternalTopic;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SubscriptionHandler} that filters out topics to which the client
 * cannot subscribe, due to authorisation failure.
 *
 */
public class SubscriptionAuthorisationHandler implements SubscriptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionAuthorisationHandler.class);

    @Override
    public void subscribe(
            boolean force, ClientImpl client, List<Topic> topics, SubscriptionHandler next, Collector collector) {
        // Holds rejected topics whose descendants should be rejected without an authorisation
        // call; for [a, a/b] with a denied, a/b finds its parent here and is skipped.
        final List<Topic> dontCheckChildren = new ArrayList<>();
        final List<Topic> allowed = new ArrayList<>();

        for (Topic topic : topics) {
            if (dontCheckChildren.contains(topic.getParent()) || !isAllowed(client, topic)) {
                // A denied child-validating topic is not recorded, so each of its children is
                // still checked on its own.
                if (!((InternalTopic) topic).isChildValidatingTopic()) {
                    dontCheckChildren.add(topic);
                }
            }
            else {
                allowed.add(topic);
            }
        }

        // With no next handler the allowed list is dropped and the collector is never called.
        if (next != null) {
            next.subscribe(force, client, allowed, null, collector);
        }
    }

    @Override
    public void unsubscribe(
            ClientImpl client,
            List<Topic> topics,
            Topics.UnsubscribeReason reason,
            SubscriptionHandler next,
            Collector collector) {
        if (next != null) {
            next.unsubscribe(client, topics, reason, null, collector);
        }
    }

    /**
     * An AuthorisationException counts as a denial and is logged only at debug level.
     */
    private boolean isAllowed(InternalClient client, Topic topic) {
        try {
            return client.isSubscriptionAuthorised(topic);
        }
        catch (AuthorisationException e) {
            LOG.debug(
                "Subscription authorisation failed for {} to topic {}",
                client,
                topic,
                e);
            return false;
        }
    }

}
