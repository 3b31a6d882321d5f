package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.ReceiveContext;

/**
 * Interface to allow routing of messages to interested parties.
 *
 */
public interface MessageRouting {
    /**
     * @param listener Listener to handle incoming messages
     */
    void setListener(MessageRouting.Listener listener);

    /**
     * Listener to handle incoming messages.
     *
     */
    interface Listener {
        /**
         * Handle an incoming message.
         *
         * @param session Session
         * @param source Source topic(s)
         * @param message Message
         * @param context {@link ReceiveContext}
         * @return {@code true} if the message should be "claimed" and not processed by other listeners,
         *  {@code false} if the message should be passed on for further processing
         */
        boolean onMessageReceived(InternalSession session, String source, Content message, ReceiveContext context);
    }
}
