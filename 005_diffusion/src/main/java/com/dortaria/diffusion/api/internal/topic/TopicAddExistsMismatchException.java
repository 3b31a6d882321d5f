package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An exception to signal that the topic exists with a mismatching specification.
 */
public final class TopicAddExistsMismatchException extends TopicAddException {

    private static final long serialVersionUID = -1416030592151929285L;

    /**
     * Constructor.
     *
     * @param message exception message
     */
    public TopicAddExistsMismatchException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        // Reported as INCOMPATIBLE_UPDATE, unlike the incompatible-exists case, which uses
        // INCOMPATIBLE_STATE.
        return ErrorReasonException.INCOMPATIBLE_UPDATE;
    }

}
