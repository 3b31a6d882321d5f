package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the state of a (multiple topics) Fetch conversation and
 * sends the corresponding fetchReply to the client.
 *
 */
class FetchResultTracker implements FetchTopicHandler.Callback {
    private static final Logger LOG = LoggerFactory.getLogger(FetchResultTracker.class);
    private final PeerSession session;
    private final Set<String> remaining;
    private final ConversationId cid;

    /**
     * Constructor.
     *
     * @param session component to send the fetchReply
     * @param expectedTopics list of expected topics for this fetch conversation
     * @param fetchReplySender the sender of fetchReplies
     */
    public FetchResultTracker(
        final PeerSession session,
        final Collection<? extends Topic> expectedTopics,
        final ResultSender fetchReplySender) {
        // Completion is only checked after a reply or noReply, so an empty topic set would leave
        // the conversation open forever.
        if (expectedTopics.isEmpty()) {
            throw new IllegalArgumentException("No topics");
        }

        // The key set of a ConcurrentHashMap serves as a set that allows concurrent removal; the
        // values are unused, and duplicate topic names become one entry.
        final Map<String, Boolean> map = new ConcurrentHashMap<>(expectedTopics.size());
        for (Topic t : expectedTopics) {
            map.put(t.getName(), Boolean.TRUE);
        }
        this.remaining = map.keySet();
        this.session = session;
        this.cid = session.getConversations().newConversation(new FetchResponseHandler(fetchReplySender));
    }

    /**
     * Called by responders to send a response.
     *
     * @param response
     *            the response (must not be {@code null})
     */
    @Override
    public void reply(final TopicMessage response) {
         // The topic is removed from remaining when FetchResponseHandler receives this response,
         // not here.
         session.getConversations().respond(cid, response);
         checkComplete();
    }

    /**
     * Called by responders to indicate that for given topic there will be no
     * response.
     *
     * @param topicPath
     *            the topic path for which there will be no response (must not
     *            be {@code null})
     */
    @Override
    public void noReply(final String topicPath) {
        // remove returns false for a path that was never expected or was already answered; either
        // case discards the whole conversation.
        if (!remaining.remove(topicPath)) {
            LOG.warn("Fetch conversation {} received unexpected noReply for path: {} ",
                cid,
                topicPath);
            session.getConversations().discard(cid);
            return;
        }
        LOG.debug("{} returning nothing for: {}", this, topicPath);
        checkComplete();
    }

    /**
     * Checks if all the topics have been responded and if so sends an empty reply to the client.
     */
    private void checkComplete() {
        // A null response is the completion marker that FetchResponseHandler turns into
        // finish(true).
        if (remaining.isEmpty()) {
            session.getConversations().respond(cid, null);
        }
    }

    private final class FetchResponseHandler extends AbstractResponseHandler<TopicMessage> {
        private final ResultSender fetchReplySender;

        private FetchResponseHandler(final ResultSender fetchReplySender) {
            super(TopicMessage.class);
            this.fetchReplySender = fetchReplySender;
        }

        @Override
        public boolean onTypedResponse(final ConversationId id, final TopicMessage response) {
            // Returning true ends the conversation, so finish(true) is called at most once, as
            // ResultSender requires.
            if (response == null) {
                LOG.debug("Completed {}", this);
                fetchReplySender.finish(true);
                return true;
            } else if (!remaining.remove(response.getTopicName())) {
                LOG.warn(
                    "Fetch conversation {} received unexpected response: {} ",
                    id,
                    response);
                session.getConversations().discard(id);
                return true;
            }
            LOG.debug("Response {} for {}", response, this);

            fetchReplySender.send(response);
            // Returning false keeps the conversation open for the remaining topics.
            return false;
        }

        @Override
        public void onDiscard(final ConversationId id) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    I18nUtils.getText("CLIENTS_FETCH_ABORTED"),
                    id,
                    session, remaining);
            }
            // Discarded conversations report failure; finish(true) is only reached through the
            // null completion response.
            fetchReplySender.finish(false);
        }

        /**
         * Uses the FetchResultTracker toString since it provides more information.
         * @return string representation
         */
        @Override
        public String toString() {
            return FetchResultTracker.this.toString();
        }

    }

    /**
     * Sender of Fetch responses.
     */
    interface ResultSender {
        /**
         * Send the (non-terminal) response.
         * May be invoked multiple times.
         * @param response not {@code null}
         */
        void send(TopicMessage response);

        /**
         * Finish the reply control stream.
         * May be invoked at most once.
         * @param success {@code true} if the fetch conversation succeeded, or {@code false} if not
         */
        void finish(boolean success);
    }

    /**
     * String representation that contains extra information
     * not provided by FetchResponseHandler.
     * @return string representation
     */
    @Override
    public String toString() {
        return String.format(
            "Fetch conversation %s for %s, remaining topics: %s",
            cid,
            session,
            remaining);
    }
}
