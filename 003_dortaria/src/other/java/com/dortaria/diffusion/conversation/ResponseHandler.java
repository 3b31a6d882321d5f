/*
 * Callbacks for a single conversation; onResponse returns true to close it, false to wait for more
 * responses.
 */
package com.dortaria.diffusion.conversation;

public interface ResponseHandler {

    void onOpen(final ConversationId id);

    boolean onResponse(final ConversationId id, final Object response);

    boolean onResponse(final ConversationId id, final Object response1, final Object response2);

    void onDiscard(final ConversationId id);

}
