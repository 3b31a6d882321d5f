/*
 * Two-part counterpart of AbstractResponseHandler: the final two-argument onResponse casts each
 * part to its own class from the constructor and hands both to onTypedResponse. The one-part form
 * keeps the skeleton's unsupported behaviour.
 */
package com.dortaria.diffusion.conversation;

public abstract class AbstractTwoResponseHandler<P, Q> extends SkeletonResponseHandler<Object, Object> {

    //
    // FIELDS
    // ------------------------------

    private final Class<? super P> response1Type;
    private final Class<? super Q> response2Type;

    //
    // CONSTRUCTORS
    // ------------------------------

    protected AbstractTwoResponseHandler(final Class<? super P> response1Type, final Class<? super Q> response2Type) {
        this.response1Type = response1Type;
        this.response2Type = response2Type;
    }

    //
    // METHODS
    // ------------------------------

    @Override
    public final boolean onResponse(final ConversationId id, final Object response1, final Object response2) {
        // A mismatch in either part throws ClassCastException before onTypedResponse runs, and a
        // null part passes through unchanged.
        @SuppressWarnings("unchecked")
        final P typedResponse1 = (P) response1Type.cast(response1);
        @SuppressWarnings("unchecked")
        final Q typedResponse2 = (Q) response2Type.cast(response2);
        return onTypedResponse(id, typedResponse1, typedResponse2);
    }

    protected abstract boolean onTypedResponse(final ConversationId id, final P response1, final Q response2);

}
