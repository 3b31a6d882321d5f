package com.dortaria.diffusion.command.sender;

/**
 * Command response callback.
 * <p>
 * An implementation overrides one of the two failure handlers: each calls
 * the other by default.
 *
 * @param <R> The response type
 */
public interface ReferenceCallback<R> {

    /** Handler for when a response is received. */
    void onResponse(R response);

    /** Handler for when the operation completes with an error. */
    default void onFailure() {
        onFailure(null);
    }

    /**
     * Handler for when the operation completes with an error.
     *
     * @param reason the reason for the failure, or null if not known
     */
    default void onFailure(Throwable reason) {
        onFailure();
    }
}
