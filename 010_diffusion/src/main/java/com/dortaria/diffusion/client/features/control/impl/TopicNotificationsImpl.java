/*
 * Lets a session add topic notification listeners by handing each listener to the registration
 * component supplied at construction. The future that component returns is passed straight back to
 * the caller.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicNotifications}.
 */
@Immutable
public final class TopicNotificationsImpl extends AbstractFeature implements TopicNotifications {

    /**
     * This comes from the constructor's caller rather than from the service locator, and every
     * listener added through this feature goes through it.
     */
    private final TopicNotificationListenerRegistration registration;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     * @param registration registers the listeners with the server
     */
    public TopicNotificationsImpl(
        Session session,
        InternalSession internalSession,
        TopicNotificationListenerRegistration registration) {

        super(session, internalSession);
        this.registration = registration;
    }

    @Override
    public CompletableFuture<NotificationRegistration> addListener(
        TopicNotificationListener topicNotificationListener) {

        // This runs before the listener is passed on; the session it returns is not used here.
        internalSession();
        // The registration future is returned exactly as the registration component produced it,
        // with no mapping step.
        return registration.registerListener(
            requireNonNull(topicNotificationListener, "topicNotificationListener is null"));
    }
}
