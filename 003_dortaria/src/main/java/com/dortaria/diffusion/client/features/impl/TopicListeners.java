/*
 * Passes topic events from routing to the application's Topics listeners. One object serves as
 * both the update listener and the subscription listener. Each of its three callbacks wraps the
 * matching Topics.Listener method in an EventDispatcher and gives it, with the topic path, to the
 * inherited onEvent. The registry then chooses which listeners run, using the default given at
 * construction for paths that no other listener covers.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.listeners.ListenerRegistry;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.UpdateContext;

/**
 * A set of listeners to be notified when topic subscription/unsubscription
 * messages are received from the server.
 */
final class TopicListeners
        extends ListenerRegistry<Topics.Listener>
        implements TopicRouting.UpdateListener, TopicRouting.SubscriptionListener {

    /**
     * Constructor.
     * 
     * @param defaultListener the default listener receiving all events if
     *            another has not been registered for a given topic
     */
    public TopicListeners(Topics.Listener defaultListener) {
        // This default listener stays in the registry for topics with no specific listener
        // registered.
        super(defaultListener);
    }

    @Override
    public void onSubscription(
            final String topicPath, final TopicDetails details) {
        // The parameters are final so the anonymous dispatcher can capture them, and the
        // listener's boolean result is returned to onEvent.
        onEvent(topicPath, new EventDispatcher<Topics.Listener>() {
            @Override
            public boolean handle(Topics.Listener listener) {
                return listener.onSubscription(topicPath, details);
            }
        });
    }

    @Override
    public void onUnsubscription(
            final String topicPath, final Topics.UnsubscribeReason reason) {
        onEvent(topicPath, new EventDispatcher<Topics.Listener>() {
            @Override
            public boolean handle(Topics.Listener listener) {
                // The unsubscribe reason from routing reaches the listener unchanged.
                return listener.onUnsubscription(topicPath, reason);
            }
        });
    }

    @Override
    public void onUpdateReceived(
            final String topicPath,
            final Content content,
            final UpdateContext context) {

        onEvent(topicPath, new EventDispatcher<Topics.Listener>() {
            @Override
            public boolean handle(Topics.Listener listener) {
                // Routing's onUpdateReceived maps onto the listener's onTopicUpdate, with content
                // and context passed through as received.
                return listener.onTopicUpdate(topicPath, content, context);
            }
        });
    }
}
