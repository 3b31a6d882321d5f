/*
 * Acknowledges each unsubscription notification with an empty reply and then tells the session's
 * topic routing which topic id was unsubscribed and why.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * The service that handles unsubscription notification
 */
public class NotifyUnsubscriptionService
        implements CommandService<UnsubscriptionNotification, Void, InternalSession> {

    @Override
    public void onRequest(
            InternalSession session,
            UnsubscriptionNotification notification,
            ServiceCallback<Void> callback) {
        // The reply is sent before the local notification, so it goes out even if
        // notifyUnsubscription throws.
        callback.respond(null);
        session.getTopicRouting().notifyUnsubscription(
            notification.getTopicId(),
            notification.getReason());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
