package com.dortaria.diffusion.conversation;

/**
 * Factory for {@code ConversationSet} instances.
 *<p>
 * Used to register {@link ResponseHandler}
 * and create a new conversation in {@link ConversationSet}.
 */
public interface ConversationSetFactory {

    /**
     * Returns a new conversation set.
     *
     * @param idGenerator the ID generator to use for the set.
     * @return a new conversation set.
     */
    ConversationSet create(ConversationIdGenerator idGenerator);

    /**
     * Used as an error handler for any exceptions that are generated during
     * the normal operation of the conversation.
     *
     * <p>These are related to the registered {@link ResponseHandler}
     * like an exception in the
     * {@link ResponseHandler#onDiscard(ConversationId, Throwable)} or
     * {@link ResponseHandler#onResponse(ConversationId, Object)}.</p>
     */
    public interface ErrorHandler {

        /**
         * Handles any exceptions thrown from
         * the {@link ResponseHandler#onResponse(
         * ConversationId, Object)} method.
         * @param cid {@link ConversationId}
         * @param t throwable
         */
        void responseHandlerException(ConversationId cid, Throwable t);

        /**
         * Handles any exceptions thrown from
         * the {@link ResponseHandler#onResponse(
         * ConversationId, Object, Object)} method.
         * @param cid {@link ConversationId}
         * @param t throwable
         * @param response the received response object
         */
        void responseHandlerException(
            ConversationId cid,
            Throwable t,
            Object... response);

        /**
         * Handles any responses received with an unknown conversation id.
         * @param cid {@link ConversationId}
         * @param response the received response object
         */
        void responseForUnknownConversation(
            ConversationId cid,
            Object... response);

    }

}
