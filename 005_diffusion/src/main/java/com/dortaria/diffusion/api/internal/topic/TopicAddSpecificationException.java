package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An exception to signal that the topic specification is not valid.
 */
public final class TopicAddSpecificationException extends TopicAddException {

    private static final long serialVersionUID = -165110149330176243L;

    /**
     * Create exception for an invalid topic specification.
     *
     * @param message
     *            exception message
     */
    public TopicAddSpecificationException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        // Reported as TOPIC_SPECIFICATION_INVALID, with the caller's message explaining which part
        // of the specification failed.
        return ErrorReasonException.TOPIC_SPECIFICATION_INVALID;
    }

}
