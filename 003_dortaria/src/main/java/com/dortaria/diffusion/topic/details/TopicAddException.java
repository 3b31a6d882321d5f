package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 *  An exception thrown when creating or adding a new topic based on
 *  {@link TopicDetails} fails.
 *
 */
public final class TopicAddException extends CheckedDiffusionException {
    private static final long serialVersionUID = -4221845614920476194L;

    /**
     * The reason is fixed at construction and lets callers report the failure as a
     * TopicAddFailReason.
     */
    private final TopicAddFailReason theReason;

    /**
     * Constructor.
     * @param reason reason for failure
     * @param message error message
     * @param cause the cause of this exception
     */
    public TopicAddException(TopicAddFailReason reason, String message, Throwable cause) {
        super(message, cause);
        theReason = reason;
    }

    /**
     * Constructor.
     * @param reason reason for failure
     * @param message error message
     */
    public TopicAddException(TopicAddFailReason reason, String message) {
        // This form is used where the failure is detected directly rather than caught, as with a
        // missing master topic.
        super(message);
        theReason = reason;
    }

    /**
     * @return reason for failure
     */
    public TopicAddFailReason getReason() {
        return theReason;
    }

}
