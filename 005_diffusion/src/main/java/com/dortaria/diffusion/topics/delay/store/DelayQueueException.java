package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception thrown when errors occur with the delay queue
 */
public final class DelayQueueException extends CheckedDiffusionException {

    /**
     * Wraps the underlying cause, such as an IOException from file access.
     */
    DelayQueueException(Throwable e) {
        super(e);
    }

    DelayQueueException(String message) {
        super(message);
    }
}
