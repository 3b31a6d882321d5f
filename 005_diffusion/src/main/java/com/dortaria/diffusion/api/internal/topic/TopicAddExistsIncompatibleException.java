package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * An exception to signal that the topic exists in an incompatible state.
 */
public final class TopicAddExistsIncompatibleException extends TopicAddException {

    private static final long serialVersionUID = 5840898925071805873L;

    /**
     * Constructor.
     *
     * @param message exception message
     */
    public TopicAddExistsIncompatibleException(String message) {
        super(message);
    }

    @Override
    public ErrorReason toErrorReason() {
        // A topic already exists at the path, but in a state the add cannot accept.
        return ErrorReason.INCOMPATIBLE_STATE;
    }

}
