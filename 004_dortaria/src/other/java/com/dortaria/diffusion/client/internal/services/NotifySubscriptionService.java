package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.SubscriptionNotification;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * A service which handles the {@link SubscriptionNotification} request.
 *
 */
public class NotifySubscriptionService
    implements CommandService<SubscriptionNotification, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting a topic routing processor used to notify listeners
     * of subscriptions.
     */
    public NotifySubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    /**
     * The acknowledgement carries no value and does not depend on the listeners. It has already
     * been given by the time a listener runs, so a listener that throws cannot stop it.
     */
    @Override
    public void onRequest(InternalSession session,
                          SubscriptionNotification request,
                          ServiceCallback<Void> callback) {

        // respond before notifying the listeners
        callback.respond(null);

        // then notify the listeners of this event
        topicRouting.notifySubscription(session, request.getTopicInfo());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
