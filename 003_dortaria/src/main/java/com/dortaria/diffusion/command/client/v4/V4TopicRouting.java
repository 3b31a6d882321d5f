/*
 * Turns messages from the server into either conversation replies or topic update notifications.
 * messageFromServer splits on the fetch-reply flag. For fetch replies, the headers tunnel decodes
 * a conversation ID from the message headers, and the matching conversation in the peer session is
 * answered with the topic name and content. Every other message goes to updateReceived, which
 * passes the update to the listeners notified through AbstractTopicRouting. Both paths wrap the
 * message's bytes as Content.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.routing.AbstractTopicRouting;
import com.dortaria.diffusion.client.internal.routing.UpdateContextImpl;
import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.client.types.UpdateType;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.services.v4.V4ConversationIdHeadersTunnel;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V4 aka topic based routing.
 */
@ThreadSafe
final class V4TopicRouting extends AbstractTopicRouting {

    private final static Logger LOG = LoggerFactory.getLogger(V4TopicRouting.class);

    private final V4ConversationIdHeadersTunnel v4HeadersTunnel = new V4ConversationIdHeadersTunnel();

    private final PeerSession session;

    public V4TopicRouting(
        PeerSession session) {

        this.session = session;
    }

    /**
     * Handles a message received from the server. Fetch replies are passed to
     * the conversation identified by the message headers, other messages are
     * treated as topic updates.
     *
     * @param message
     *            - a message received from the server
     */
    void messageFromServer(TopicMessage message) {

        // The fetch-reply flag alone decides the route; a fetch reply never reaches the update
        // listeners.
        if (message.isFetchReply()) {

            final ConversationId cid = v4HeadersTunnel.fromHeaders(message.getHeaders());

            session.getConversations().respond(
                cid,
                message.getTopicName(),
                contentFromMessageOnUnknownTopic(message));

        } else {

            updateReceived(message);

        }
    }

    private void updateReceived(TopicMessage message) {

        final String topicPath = message.getTopicName();

        // Example: a topic-load message is reported as SNAPSHOT, and any other non-fetch message
        // is reported as DELTA.
        UpdateType updateType = UpdateType.DELTA;
        if (message.isTopicLoad()) {
            updateType = UpdateType.SNAPSHOT;
        }

        final UpdateContext context = new UpdateContextImpl(updateType);

        final Content content = contentFromMessageOnUnknownTopic(message);

        LOG.trace("inform content listeners: {} {} {}", topicPath, content, context);
        informUpdateListeners(topicPath, content, context);
    }

    private Content contentFromMessageOnUnknownTopic(TopicMessage message) {
        try {
            return new ContentImpl(message.asBytes());
        } catch( MessageException e ) {
            LOG.debug("Unexpected message exception", e);
            // A MessageException from asBytes is logged at debug and rethrown as an unchecked
            // AssertionError, so it propagates out of messageFromServer to its caller.
            throw new AssertionError(e);
        }
    }

}
