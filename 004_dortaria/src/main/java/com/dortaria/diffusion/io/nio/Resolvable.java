package com.dortaria.diffusion.io.nio;

/**
 * In many circumstances in channel handling a part of the
 * computing space will cause a transition to an asynchronous
 * state that will provide input at some point in the future.
 *
 *
 * @param <T> the type of the thing to be resolved.
 */
public interface Resolvable<T> {
    /**
     * Indicate to the object in question that it may be resolved and used.
     * @param resolution the resolution.  In a void case this will be
     * {@code null}.
     */
    void resolve(T resolution);

    /**
     * Indicate to the object in
     * question that it has been rejected.
     */
    void reject();

}
