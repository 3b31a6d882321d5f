/*
 * Sits between a Conversation and the application handler and catches whatever the handler throws.
 * Non-Error throwables are reported and swallowed; Errors are reported and rethrown. In the open
 * and response paths the conversation is also discarded through the set. During a response this
 * re-enters the Conversation on the same thread while it is still reserved.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.conversation.ConversationSetFactory.ErrorHandler;

/**
 * Provide a bulkhead around each trip to the delegate ResponseHandler. Exceptions thrown by the delegate are
 * reported to the error handler and, except from {@code onDiscard()}, cause the conversation to be discarded.
 */
final class ResponseHandlerBulkhead implements ResponseHandler {

    private final ConversationSet conversationSet;
    private final ResponseHandler delegate;
    private final ErrorHandler errorHandler;

    public ResponseHandlerBulkhead(
        final ConversationSet conversationSet,
        final ResponseHandler delegate,
        final ErrorHandler errorHandler) {
        this.conversationSet = conversationSet;
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onOpen(final ConversationId id) {
        // A failing onOpen discards the conversation immediately, yet newConversation still
        // returns its ID, so later responses are reported as unknown.
        try {
            delegate.onOpen(id);
        } catch (final Error e) {
            errorHandler.responseHandlerException(id, e);
            conversationSet.discard(id);
            throw e;
        } catch (final Throwable t) {
            errorHandler.responseHandlerException(id, t);
            conversationSet.discard(id);
        }
    }

    @Override
    public boolean onResponse(final ConversationId id, final Object message) {
        try {
            return delegate.onResponse(id, message);
        } catch (final Error e) {
            errorHandler.responseHandlerException(id, e, message);
            conversationSet.discard(id);
            throw e;
        } catch (final Throwable t) {
            errorHandler.responseHandlerException(id, t, message);
            conversationSet.discard(id);
            // Returning true here is harmless, because Conversation.result already sees DISCARDED
            // and reports the conversation finished.
            return true;
        }
    }

    @Override
    public boolean onResponse(final ConversationId id, final Object message1, final Object message2) {
        try {
            return delegate.onResponse(id, message1, message2);
        } catch (final Error e) {
            errorHandler.responseHandlerException(id, e, message1, message2);
            conversationSet.discard(id);
            throw e;
        } catch (final Throwable t) {
            errorHandler.responseHandlerException(id, t, message1, message2);
            conversationSet.discard(id);
            return true;
        }
    }

    @Override
    public void onDiscard(final ConversationId id) {
        // No discard here, since onDiscard is itself reached from a discard; failures are only
        // reported.
        try {
            delegate.onDiscard(id);
        } catch (final Error e) {
            errorHandler.responseHandlerException(id, e);
            throw e;
        } catch (final Throwable t) {
            errorHandler.responseHandlerException(id, t);
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
