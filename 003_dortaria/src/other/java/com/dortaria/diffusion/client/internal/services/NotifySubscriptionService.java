package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.SubscriptionNotification;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Subscription notifications received reconcile the various parts of subscription information so that all listeners are notified and
 * operations can subsequently use identifiers.
 *
 */
public class NotifySubscriptionService implements CommandService<SubscriptionNotification, Void, InternalSession> {

    /**
     * Constructor.
     */
    public NotifySubscriptionService() {
    }

    @Override
    public void onRequest(final InternalSession session, final SubscriptionNotification notification, final ServiceCallback<Void> callback) {
        // The server is acknowledged before routing, so the acknowledgement is sent even if
        // routing or a subscription listener throws.
        callback.respond(null);
        // Repeat notifications for an already subscribed path are ignored by the routing, so
        // listeners are told only once.
        session.getTopicRouting().notifySubscription(notification.getTopicInfo());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
