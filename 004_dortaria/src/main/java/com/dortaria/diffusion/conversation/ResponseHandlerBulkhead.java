/*
 * Sits between a conversation and its application handler: an Exception from any callback is
 * reported to the error handler and absorbed, while any other Throwable is reported the same way
 * and then rethrown. For onOpen and both onResponse methods the conversation is also discarded
 * through the owning set. onDiscard only reports, because the conversation is already being
 * discarded.
 */
package com.dortaria.diffusion.conversation;

/**
 * Wraps a {@link ResponseHandler}, reporting any exception it throws to the
 * error handler and discarding the conversation through the
 * {@link ConversationSet}.
 *
 */
final class ResponseHandlerBulkhead
        implements ResponseHandler {

    private final ConversationSet conversationSet;
    private final ResponseHandler delegate;
    private final ConversationSetFactory.ErrorHandler errorHandler;

    ResponseHandlerBulkhead(
        ConversationSet conversationSet,
        ResponseHandler delegate,
        ConversationSetFactory.ErrorHandler errorHandler) {
        this.conversationSet = conversationSet;
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onOpen(ConversationId id) {
        try {
            delegate.onOpen(id);
        }
        catch (Exception e) {
            errorHandler.responseHandlerException(id, e);
            // An exception in onOpen still leaves the conversation registered, so it is discarded
            // here to stop it waiting for responses.
            conversationSet.discard(id, e);
        }
        catch (Throwable t) {
            errorHandler.responseHandlerException(id, t);
            conversationSet.discard(id, t);
            throw t;
        }
    }

    @Override
    public boolean onResponse(ConversationId id, Object response) {
        try {
            return delegate.onResponse(id, response);
        }
        catch (Exception e) {
            errorHandler.responseHandlerException(
                id, e, response);
            // In ConversationSetImpl this call runs on the thread that holds the conversation's
            // reservation, so it only records a pending discard.
            conversationSet.discard(id, e);
            // ConversationSetImpl reads the return value as a close flag; false, with the pending
            // discard set, moves the conversation to DISCARDED and delivers onDiscard to the
            // handler.
            return false;
        }
        catch (Throwable t) {
            errorHandler.responseHandlerException(
                id, t, response);
            conversationSet.discard(id, t);
            // Non-Exception throwables, such as errors, are not absorbed; the conversation is
            // removed first so it cannot stay registered.
            throw t;
        }
    }

    @Override
    public boolean onResponse(
        ConversationId id, Object response1,
        Object response2) {
        try {
            return delegate.onResponse(id, response1, response2);
        }
        catch (Exception e) {
            errorHandler.responseHandlerException(
                id, e, response1, response2);
            conversationSet.discard(id, e);
            return false;
        }
        catch (Throwable t) {
            errorHandler.responseHandlerException(
                id, t, response1, response2);
            conversationSet.discard(id, t);
            throw t;
        }
    }

    @Override
    public void onDiscard(ConversationId id, Throwable reason) {
        try {
            delegate.onDiscard(id, reason);
        }
        catch (Exception e) {
            // The discard is already in progress, so the exception is only reported.
            errorHandler.responseHandlerException(id, e);
        }
        catch (Throwable t) {
            errorHandler.responseHandlerException(id, t);
            throw t;
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
