package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An exception to signal that the licensed topic limit has been reached.
 */
public final class TopicAddLicenseLimitException extends TopicAddException {

    private static final long serialVersionUID = 4492964638726039588L;

    /**
     * Create exception for add to topic tree failure.
     */
    public TopicAddLicenseLimitException() {
        // Fixed message with no path, since the limit concerns the topic count rather than any one
        // topic.
        super("Cannot add topic. The current number of topics is at the licensed limit.");
    }

    @Override
    public ErrorReason toErrorReason() {
        return ErrorReasonException.TOPIC_LICENSE_LIMIT;
    }

}
