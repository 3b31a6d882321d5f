package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.conversation.NoSuchConversationException;

/**
 * Abstract implementation of a {@link CommandService} that turns a {@link NoSuchConversationException} thrown while
 * handling a request into a failure of the callback.
 *
 */
public abstract class AbstractCommandService<C, R, S> implements CommandService<C, R, S> {

    @Override
    public final void onRequest(S session, C request, ServiceCallback<R> callback) {
        try {
            safeOnRequest(session, request, callback);
        }
        catch (NoSuchConversationException e) {
            callback.fail(ErrorReasonException.localExceptionToErrorReason(e), e.getMessage());
        }
    }

    /**
     * Perform an action.
     *
     * @param session the session making the request
     * @param request the request to service
     * @param callback the callback to respond to
     * @throws NoSuchConversationException If the request is for a conversation that does not exist on the server
     */
    protected abstract void safeOnRequest(S session, C request, ServiceCallback<R> callback)
        throws NoSuchConversationException;

    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }

}
