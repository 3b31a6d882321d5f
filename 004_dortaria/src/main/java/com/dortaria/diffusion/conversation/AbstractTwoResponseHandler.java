package com.dortaria.diffusion.conversation;

/**
 * Partial implementation of {@link ResponseHandler} providing
 * convenience methods for handling responses that contain two parameters.
 *<p>
 * It also adds a possibility to use generics with the
 * {@link ResponseHandler},and makes it possible to add additional
 * data types that would be passed to the {@link ResponseHandler}.
 *
 * @param <P> Type of the response passed to the AbstractTwoResponseHandler
 * @param <Q> Type of the additional parameter for the
 *       AbstractTwoResponseHandler
 */
public abstract class AbstractTwoResponseHandler<P, Q>
    extends SkeletonResponseHandler {

    /**
     * Class<? super P> lets a generic P be described by its raw class literal, for example
     * List.class for List<String>.
     */
    private final Class<? super P> response1Type;
    private final Class<? super Q> response2Type;

    /**
     * Constructor.
     * @param response1Type {@link Class} corresponding to P
     * @param response2Type {@link Class} corresponding to Q
     */
    protected AbstractTwoResponseHandler(
        Class<? super P> response1Type, Class<? super Q> response2Type) {
        this.response1Type = response1Type;
        this.response2Type = response2Type;
    }

    /**
     * Final, so two-part responses always reach onTypedResponse with both values cast.
     */
    @Override
    public final boolean onResponse(
        ConversationId id, Object response1, Object response2) {

        // The first response is cast before the second, so a bad first value throws before the
        // second is checked. Neither typed callback runs on failure. Null values pass through
        // unchanged.
        P typedResponse1 = (P) response1Type.cast(response1);
        Q typedResponse2 = (Q) response2Type.cast(response2);
        return onTypedResponse(id, typedResponse1, typedResponse2);
    }

    /**
     * Callback used to notify the client of a double parameter reply
     * to the request.
     *
     * @param id the outstanding request's conversation ID
     * @param response1 the first parameter of the reply
     * @param response2 the second parameter of the reply
     * @return {@code true} if more reponses are expected,
     *   {@code false} if not.
     */
    protected abstract boolean onTypedResponse(
        ConversationId id, P response1, Q response2);

}
