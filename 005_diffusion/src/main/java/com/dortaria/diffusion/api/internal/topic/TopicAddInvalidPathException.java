package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An exception to signal that the topic path for add is invalid.
 */
public final class TopicAddInvalidPathException extends TopicAddException {

    private static final long serialVersionUID = 6807966367622072137L;

    /**
     * Create exception for an invalid topic path.
     *
     * @param message
     *            exception message
     */
    public TopicAddInvalidPathException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        // Reported as TOPIC_PATH_INVALID, with the message supplied by the caller.
        return ErrorReasonException.TOPIC_PATH_INVALID;
    }

}
