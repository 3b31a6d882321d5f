package com.dortaria.diffusion.io.nio;

/**
 * An <code>Actionable</code> callback, which may be 'resolved' or 'rejected'.
 *
 */
public interface Actionable {

    /**
     * Mark as action should continue.
     */
    void resolve();

    /**
     * Mark as action should abort.
     */
    void reject();
}
