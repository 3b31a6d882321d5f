package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An exception to signal that an add has failed because a constraint has failed.
 */
public final class TopicAddConstraintFailureException extends TopicAddException {

    private static final long serialVersionUID = -4651940179231729061L;

    /**
     * Create exception for add to topic tree failure.
     *
     * @param constraint
     *            the update constraint
     * @param path
     *            the path
     */
    public TopicAddConstraintFailureException(UpdateConstraint constraint, String path) {
        // The text relies on the constraint's toString, so its wording appears in the
        // client-facing message.
        super("Constraint " + constraint + " for path " + path + " not satisfied");
    }

    @Override
    public ErrorReason toErrorReason() {
        // Uses ErrorReasonException.UNSATISFIED_CONSTRAINT, not a constant from ErrorReason.
        return ErrorReasonException.UNSATISFIED_CONSTRAINT;
    }
}
