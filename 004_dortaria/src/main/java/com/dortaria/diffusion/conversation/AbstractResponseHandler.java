package com.dortaria.diffusion.conversation;

/**
 * Partial implementation of {@link ResponseHandler} providing
 * convenience methods for handling single response conversations.
 *<p>
 * It also adds a possibility to use generics with the
 * {@link ResponseHandler},and makes it possible to add additional
 * data types that would be passed to the {@link ResponseHandler}.
 *
 * @param <P> Type of the response passed to the AbstractResponseHandler
 */
public abstract class AbstractResponseHandler<P>
    extends SkeletonResponseHandler {

    private final Class<? super P> responseType;

    /**
     * Constructor.
     * @param responseType {@link Class} corresponding to P
     */
    protected AbstractResponseHandler(Class<? super P> responseType) {
        this.responseType = responseType;
    }

    /**
     * Final, so every response is routed through the typed callback.
     */
    @Override
    public final boolean onResponse(
        ConversationId id, Object response) {

        // Class.cast throws ClassCastException if the response is not an instance of responseType,
        // and a null response passes through as null. The (P) cast is unchecked, so when
        // responseType is only a supertype of P, a mismatch surfaces later.
        P typedResponse = (P) responseType.cast(response);
        return onTypedResponse(id, typedResponse);
    }

    /**
     * Callback used to notify the client of a single reply (of any type)
     * to the request.
     *
     * @param id the outstanding request's conversation ID
     * @param response the reply to the request
     * @return {@code true} if more reponses are expected,
     *   {@code false} if not.
     */
    protected abstract boolean onTypedResponse(ConversationId id, P response);

}
