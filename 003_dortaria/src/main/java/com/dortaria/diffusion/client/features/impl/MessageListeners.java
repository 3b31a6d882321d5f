package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.listeners.ListenerRegistry;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.types.ReceiveContext;

/**
 * A set of listeners to be notified when messages are received from the server.
 */
final class MessageListeners
        extends ListenerRegistry<Messaging.Listener>
        implements TopicRouting.MessageListener {

    /**
     * Constructor.
     * 
     * @param defaultListener the default listener receiving all events if
     *            another has not been registered for a given topic
     */
    public MessageListeners(Messaging.Listener defaultListener) {
        // The default listener receives messages for any topic that has no listener registered for
        // it.
        super(defaultListener);
    }

    @Override
    public void onMessageReceived(
            final String topicPath, final Content content,
            final ReceiveContext context) {

        // The registry chooses which listeners get the message by topic path. The listener's
        // boolean result is passed back to it unchanged. The parameters are final so the anonymous
        // dispatcher can capture them.
        onEvent(topicPath, new EventDispatcher<Messaging.Listener>() {
            @Override
            public boolean handle(Messaging.Listener listener) {
                return listener.onMessageReceived(topicPath, content, context);
            }
        });
    }
}
