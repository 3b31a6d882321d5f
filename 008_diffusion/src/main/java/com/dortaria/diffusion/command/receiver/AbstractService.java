package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.conversation.NoSuchConversationException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Abstract implementation of a {@link Service} that turns a {@link NoSuchConversationException} thrown while
 * handling a request into a failed future.
 *
 */
public abstract class AbstractService<C, R, S> implements Service<C, R, S> {

    @Override
    public final CompletionStage<R> onRequest(S session, C request) {
        // Only NoSuchConversationException becomes a failed future. Any other exception thrown
        // synchronously by safeOnRequest still reaches the caller. Because this method is final,
        // subclasses cannot skip this conversion.
        try {
            return safeOnRequest(session, request);
        }
        catch (NoSuchConversationException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Perform an action.
     *
     * @param session the session making the request
     * @param request the request to service
     * @return a future result
     * @throws NoSuchConversationException If the request is for a conversation that does not exist on the server
     */
    protected abstract CompletionStage<R> safeOnRequest(S session, C request) throws NoSuchConversationException;

    /**
     * This is final, so every subclass reports its simple class name. LoggingService uses that
     * name as the service label in its messages.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }

}
