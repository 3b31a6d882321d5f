/*
 * Contract for a group of conversations: open one with a handler, route one- or two-part responses
 * by ID, discard one or all, or get a Cancellable that discards an ID.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.timeout.Cancellable;

public interface ConversationSet {

    public ConversationId newConversation(ResponseHandler responseHandler);

    public void respond(final ConversationId id, final Object response);

    public void respond(final ConversationId id, final Object response1, final Object response2);

    public void discard(ConversationId id);

    public void discard();

    public Cancellable createCancellable(ConversationId id);

}
