/*
 * Receives a server notice that this session was unsubscribed from a topic and forwards the topic
 * id and the reason to TopicRouting. The returned stage is already complete with null once
 * notifyUnsubscription returns. Unlike the subscription service, no path or specification is
 * passed, and the class is not marked @Immutable, though its only field is final.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} that notifies the {@link TopicRouting} if this client is
 * unsubscribed from a topic.
 *
 */
public class NotifyUnsubscriptionService implements Service<UnsubscriptionNotification, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the {@link TopicRouting}
     */
    public NotifyUnsubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public CompletionStage<Void> onRequest(
            InternalSession session,
            UnsubscriptionNotification notification) {

        topicRouting.notifyUnsubscription(notification.getTopicId(), notification.getReason());

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
