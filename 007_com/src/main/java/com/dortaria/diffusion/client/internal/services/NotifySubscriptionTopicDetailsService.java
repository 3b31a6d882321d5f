/*
 * Receives topic-details notifications from the server as a command service. It acknowledges each
 * one with an empty response, then passes the topic id, path and topic specification to the
 * TopicRouting it was built with.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.info.TopicDetailsInfo;

import net.jcip.annotations.Immutable;

/**
 * Service to notify of topic details on subscription.
 *
 */
@Immutable
public final class NotifySubscriptionTopicDetailsService
    implements CommandService<TopicDetailsInfo, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the handler for the notification
     */
    public NotifySubscriptionTopicDetailsService(
        TopicRouting topicRouting) {

        this.topicRouting = topicRouting;
    }

    @Override
    public void onRequest(
            InternalSession system,
            TopicDetailsInfo notification,
            ServiceCallback<Void> callback) {

        // Acknowledging before routing means the sender gets its reply even if notifySubscription
        // throws.
        callback.respond(null);
        topicRouting
            .notifySubscription(
                notification.getTopicId(),
                notification.getPath(),
                notification.getDetails().getTopicSpecification());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
