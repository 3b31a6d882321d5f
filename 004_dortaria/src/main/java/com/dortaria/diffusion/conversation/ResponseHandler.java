package com.dortaria.diffusion.conversation;

/**
 * Handles the response to a request in a conversation.
 *
 */
public interface ResponseHandler {

    /**
    * Called when the conversation is opened.
    *
    * @param id {@link ConversationId}
    */
   void onOpen(ConversationId id);

   /**
    * Called when the response (if any)
    * to the request has been received.
    *
    * @param cid {@link ConversationId}
    * @param response the response from the request.
    * @return {@code true} if more responses are expected,
    * {@code false} if not.
    */
   boolean onResponse(ConversationId cid, Object response);

   /**
    * Used when the handler takes two parameters.
    *
    * @param id the conversation ID of the request
    * @param response1 the first parameter of the response
    * @param response2 the second parameter of the response
    * @return {@code true} if more responses are expected,
    * {@code false} if not.
    */
   boolean onResponse(ConversationId id, Object response1, Object response2);

   /**
    * Called to discard (terminate) the conversation.
    *
    * @param cid {@link ConversationId}
    * @param reason the reason for discarding the conversation.
    */
   void onDiscard(ConversationId cid, Throwable reason);

}
