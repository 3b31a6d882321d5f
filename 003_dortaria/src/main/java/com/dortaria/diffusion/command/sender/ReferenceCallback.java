package com.dortaria.diffusion.command.sender;

/**
 * Command response callback.
 *
 * @param <R> The response type
 */
public interface ReferenceCallback<R> {

    /** Handler for when a response is received. */
    void onResponse(R response);

    /** Handler for when the operation completes with an error. */
    void onFailure();
}
