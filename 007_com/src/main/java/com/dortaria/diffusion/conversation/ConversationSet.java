package com.dortaria.diffusion.conversation;

import java8.util.function.Consumer;

/**
 * A thread-safe set of uniquely identified conversations and their response
 * handlers.
 *
 */
public interface ConversationSet {

    /**
     * Create a new conversation with a supplier-specified ID.
     *
     * @param responseHandler the responseHandler for the conversation.
     * @return the conversation id used for the conversation.
     */
    ConversationId newConversation(ResponseHandler responseHandler);

    /**
     * Create a new conversation with a generated ID from a supplied function.
     *
     * @param onOpen called with the ConversationSet's cid
     * @param responseHandler the responseHandler for the conversation.
     * @return the conversation id used for the conversation.
     */
    ConversationId newConversation(Consumer<ConversationId> onOpen,
        ResponseHandler responseHandler);

    /**
     * Finds the response handler for the conversation and delivers the response
     * to it. E.g. the Diffusion session's SessionResponseHandler delivers the
     * response to the SessionHandler alongside the conversation id. If the
     * conversation handler signals that the conversation is closed, remove the
     * conversation id from the set.
     *
     * @param cid conversation id.
     * @param response object to be delivered to the response handler.
     * @throws NoSuchConversationException if known not to have been or having been discarded
     */
    void respond(ConversationId cid, Object response) throws NoSuchConversationException;

    /**
     * Delivers the response to the conversation's handler, if it is open, and
     * removes from the set.
     *
     * @param cid conversation id.
     * @param response object to be delivered to the response handler.
     */
    void respondIfPresent(ConversationId cid, Object response);

    /**
     * Notify the response handler for the conversation to discard and, if
     * present in the set, remove the conversation from the set.
     *
     * @param cid conversation id.
     * @param reason the reason for discarding the conversation.
     */
    void discard(ConversationId cid, Throwable reason);

    /**
     * Notify the response handlers for all conversations in the set to discard.
     * The set will be empty after this method.
     *
     * @param reason the reason for discarding all conversations.
     */
    void discardAll(Throwable reason);

    /**
     * Estimated number of conversations open.
     *
     * @return the number of conversations that may be open
     */
    int estimatedSize();
}
