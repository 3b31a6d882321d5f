/*
 * Receives a server notification that this session is subscribed to a topic and passes the topic's
 * id, path and specification to the shared TopicRouting. Its only state is that routing reference,
 * and it returns an already completed null future, so the returned stage is complete as soon as
 * notifySubscription returns rather than waiting for anything the routing does afterwards.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link Service} that receives notifications of subscription on a topic
 * and notifies the {@link TopicRouting}.
 *
 */
@Immutable
public final class NotifySubscriptionService implements Service<TopicSpecificationInfo, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the {@link TopicRouting}
     */
    public NotifySubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public CompletionStage<Void> onRequest(
            InternalSession session,
            TopicSpecificationInfo notification) {

        topicRouting.notifySubscription(notification.getTopicId(), notification.getPath(), notification.getSpecification());

        return ConcurrencyUtilities.nullCompletedFuture();
    }

    @Override
    public String toString() {
        // Reports only the simple class name, since the instance has no state worth showing.
        return getClass().getSimpleName();
    }
}
