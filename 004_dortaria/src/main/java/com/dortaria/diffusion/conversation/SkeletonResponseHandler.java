package com.dortaria.diffusion.conversation;

/**
 * Partial implementation of {@link ResponseHandler}.
 *<p>
 * Opening does nothing; both response methods throw
 * {@link UnsupportedOperationException} unless overridden.
 */
abstract class SkeletonResponseHandler
        implements ResponseHandler {

    /**
     * Does nothing, so subclasses need not handle opening.
     */
    @Override
    public void onOpen(ConversationId id) {
    }

    @Override
    public boolean onResponse(ConversationId id, Object response) {
        // Subclasses must override the response arity they receive. Under the bulkhead, this
        // exception is reported and the conversation is discarded.
        throw new UnsupportedOperationException(
            String.format("%s does not support a single parameter", this));
    }

    @Override
    public boolean onResponse(
        ConversationId id, Object response1,
        Object response2) {
        throw new UnsupportedOperationException(
            String.format("%s does not support a two parameters", this));
    }
}
