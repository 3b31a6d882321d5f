/*
 * Base for handlers of one-part responses: the final onResponse casts each response to the class
 * given at construction and passes it to onTypedResponse, while the two-part form keeps the
 * skeleton's unsupported behaviour.
 */
package com.dortaria.diffusion.conversation;

public abstract class AbstractResponseHandler<P> extends SkeletonResponseHandler<Object, Object> {

    //
    // FIELDS
    // ------------------------------

    private final Class<? super P> responseType;

    //
    // CONSTRUCTORS
    // ------------------------------

    protected AbstractResponseHandler(final Class<? super P> responseType) {
        this.responseType = responseType;
    }

    //
    // METHODS
    // ------------------------------

    @Override
    public final boolean onResponse(final ConversationId id, final Object response) {
        // Class.cast throws ClassCastException for a response of another type and lets null
        // through.
        @SuppressWarnings("unchecked")
        final P typedResponse = (P) responseType.cast(response);
        return onTypedResponse(id, typedResponse);
    }

    protected abstract boolean onTypedResponse(final ConversationId id, final P response);

}
