package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Exception thrown when a delay store use operation fails.
 */
public final class DelayStoreException extends DiffusionRuntimeException {

    /* package */ DelayStoreException(Throwable t) {
        // Unchecked, so start() can propagate directory I/O failures.
        super(t);
    }
}
