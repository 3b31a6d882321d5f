/*
 * Default handler base: open and discard do nothing, and each onResponse form throws
 * UnsupportedOperationException, so subclasses override only the form their conversations use.
 * Through the bulkhead, that exception is reported and the conversation is discarded.
 */
package com.dortaria.diffusion.conversation;

/* package */abstract class SkeletonResponseHandler<P, Q> implements ResponseHandler {

    @Override
    public void onOpen(final ConversationId id) {
    }

    @Override
    public boolean onResponse(final ConversationId id, final Object response) {
        throw new UnsupportedOperationException(String.format("%s does not support a single parameter", this));
    }

    @Override
    public boolean onResponse(final ConversationId id, final Object response1, final Object response2) {
        throw new UnsupportedOperationException(String.format("%s does not support a two parameters", this));
    }

    @Override
    public void onDiscard(final ConversationId id) {
    }

}
