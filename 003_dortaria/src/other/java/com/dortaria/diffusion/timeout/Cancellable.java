package com.dortaria.diffusion.timeout;

/**
 * Cancellable task in the wheel.
 */
public interface Cancellable {

    /**
     * Cancel the task specified by this handle.
     */
    void cancel();

}
