/*
 * Delivers each message handed over by the routing to every message stream that the registry
 * returns for the topic path. MessagingImpl installs it as the routing listener over the same
 * registry that its own stream methods fill.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.routing.MessageRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.MessageStreamRegistry;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Responsibility: Distribute messages to the message streams.
 */
class MessageStreamDispatch implements MessageRouting.Listener {
    private static final Logger LOG = I18nLogger.getLogger(MessageStreamDispatch.class);
    private final MessageStreamRegistry registry;

    /**
     * Constructor.
     */
    MessageStreamDispatch(MessageStreamRegistry messageStreams) {
        registry = messageStreams;
    }

    @Override
    public boolean onMessageReceived(InternalSession session, String topicPath, Content message,
        ReceiveContext context) {
        // Which streams are returned depends only on the registry's own matching rules for the
        // path.
        Set<Messaging.MessageStream> streams = registry.getStreamsToNotify(topicPath);

        // The guard skips the log call, and the session id lookup, when info logging is off.
        if (streams.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("MESSAGING_NO_STREAMS", session.getSessionId(), topicPath);
            }
            // False tells the routing that no stream took the message.
            return false;
        }

        // for each stream that can process the message
        for (Messaging.MessageStream stream : streams) {
            // Each stream is isolated: an exception from one is logged and the loop goes on, so
            // later streams still receive the message.
            try {
                stream.onMessageReceived(topicPath, message, context);
            }
            catch (Exception e) {
                LOG.error("MESSAGING_STREAM_EXCEPTION", stream, e);
            }
        }
        // True as soon as at least one stream was found, even if every stream threw.
        return true;
    }
}
