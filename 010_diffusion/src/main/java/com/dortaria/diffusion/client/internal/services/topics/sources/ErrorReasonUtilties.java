package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.sender.CancelledServiceRequestException;

/**
 * Common utilities for topic sources.
 */
public final class ErrorReasonUtilties {

    private ErrorReasonUtilties() {
    }

    /**
     * Maps a {@link Throwable} to an {@link ErrorReason}.
     * @param reason the throwable reason
     * @return the error reason
     */
    public static ErrorReason throwableToErrorReason(Throwable reason) {
        // Any other throwable, including null, for which instanceof is false, maps to
        // COMMUNICATION_FAILURE.
        if (reason instanceof SessionClosedException) {
            return ErrorReason.SESSION_CLOSED;
        }
        else if (reason instanceof CancelledServiceRequestException) {
            // A cancelled service request is reported as a timeout.
            return ErrorReason.REQUEST_TIME_OUT;
        }
        else {
            return ErrorReason.COMMUNICATION_FAILURE;
        }
    }
}
