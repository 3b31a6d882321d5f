package com.dortaria.diffusion.conversation;

/**
 * Tracks a set of outstanding conversations.
 */
public interface ConversationSet {

    /**
     * Allocates a new conversation ID.
     *
     * <p>The supplied {@code handler} will be called with this ID on
     * confirmation of success, resolution by a suitable response (including
     * errors...), or subscriber failure.
     *
     * @param responseHandler the handler for the result of the conversation.
     * @return the new ID.
     */
    ConversationId newConversation(ResponseHandler responseHandler);

    /**
     * Completes the conversation associated with the ID, if
     * there is no error, with the given {@code response}.
     *
     * <p>The {@code handler} associated with the conversation will be
     * be invoked with this {@code response}.
     *
     * @param id the ID of the conversation to respond for.
     * @param response the response of the conversation.
     */
    void respond(ConversationId id, Object response);

    /**
     * Used when the handler takes two parameters.
     *
     * @param id the ID of the conversation to respond for.
     * @param response1 the first parameter of the response of the
     * conversation.
     * @param response2 the second parameter of the response of
     * the conversation.
     */
    void respond(ConversationId id, Object response1, Object response2);

    /**
     * Discards the conversation associated with the ID, if there is no error.
     *
     * <p>The {@code handler} associated with the conversation will be
     * be invoked with this reason.
     *
     * @param id the ID of the conversation to discard.
     * @param reason the reason for discarding the conversation.
     */
    void discard(ConversationId id, Throwable reason);

    /**
     * Discards all conversations in the set.
     *
     * <p>The {@code handler} associated with all conversations in the set
     * will be invoked with this reason.
     *
     * <p>It is not defined whether conversations registered "during" the call
     * to this method are handled.
     *
     * @param reason the reason for discarding the conversations.
     */
    void discardAll(Throwable reason);

    /**
     * Return the number of conversations currently in the handler set.
     *
     * @return number of conversations
     */
    int size();
}
