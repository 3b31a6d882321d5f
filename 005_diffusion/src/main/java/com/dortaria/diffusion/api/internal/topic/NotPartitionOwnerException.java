package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception for an operation on a topic whose partition is not owned.
 */
public final class NotPartitionOwnerException extends CheckedDiffusionException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = 1459308582716493199L;

    /**
     * Constructor - simple message version.
     *
     * @param message the message as to why the operation was not applied
     */
    public NotPartitionOwnerException(String message) {
        // The message alone explains why the operation was not applied; no cause is attached.
        super(message);
    }

    /**
     * Constructor - message and cause version.
     *
     * @param message the message as to why the operation was not applied
     * @param cause wrapped exception
     */
    public NotPartitionOwnerException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause so it appears in stack traces.
        super(message, cause);
    }

}
