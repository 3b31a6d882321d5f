package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSource;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * A client session. This extends the data that is required for the platform
 * to handle subscriptions for a client that may end up being proxied on another
 * instance.
 *
 */
public interface ClientSession extends SessionDetailsSource, ClientListeners {

    /**
     * @return the id of the session for this client.
     */
    SessionId getSessionId();

    /**
     * Fetch a topic.
     * @param topicSelector the topic selector selecting topics to fetch.
     * @param conversationId the conversation id for the fetch request.
     */
    void fetch(InternalTopicSelector topicSelector, ConversationId conversationId);

    /**
     * Subscribe to the specified selection of topics.
     * @param topicSelection the selection of topics to subscribe to.
     */
    void subscribe(InternalTopicSelector topicSelection);

    /**
     * Unsubscribe from the specified selection of topics.
     * @param topicSelection the selection of topics to unsubscribe from.
     * @param unsubscriptionReason the reason for the unsubscription.
     */
    void unsubscribe(InternalTopicSelector topicSelection, Topics.UnsubscribeReason unsubscriptionReason);

    /**
     * Called when data is sent to a topic.
     * @param topicPath the path of the topic which received data.
     * @param content the data which was sent to the topic.
     * @param context information about the update (e.g. delta).
     */
    void onSend(String topicPath, Content content, SendOptions context);

    /**
     * @return the peer session information for this client connection as shared with clients connected to other ports.
     */
    PeerSession getPeerSession();

    /**
     * Request a change of the principal for this session.
     * @param principal the new principal
     * @param credentials the credentials for the new principal
     * @param result the callback receiving the outcome of the request
     */
    void requestChangePrincipal(String principal, Credentials credentials, ChangePrincipalResult result);

    /**
     * @return the principal identifying the owner of the client session.
     */
    String getPrincipal();

    /**
     * Result of a change principal request.
     */
    interface ChangePrincipalResult {
        /**
         * Called if the principal was accepted.
         */
        void accepted();

        /**
         * Called if the service rejected the principal.
         */
        void rejected();
    }
}
