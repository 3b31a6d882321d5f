/*
 * Holds the result of a topic source update: success, with no error, or one UpdateError. The
 * no-argument constructor gives a success, and because isError only checks whether the error is
 * set, passing null to the other constructor also yields a success.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.TopicSource.Updater.UpdateError;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Response for a {@link TopicSourceUpdateRequest}.
 */
@Immutable
@ThreadSafe
public class TopicSourceUpdateResponse {

    private final UpdateError error;

    /**
     * Constructor.
     */
    public TopicSourceUpdateResponse() {
        this.error = null;
    }

    /**
     * Constructor.
     *
     * @param error  error
     */
    public TopicSourceUpdateResponse(UpdateError error) {
        this.error = error;
    }

    /**
     * @return whether an error occurred
     */
    public boolean isError() {
        return error != null;
    }

    /**
     * @return update error that occurred, or null if no error
     */
    public UpdateError getUpdateError() {
        return error;
    }

    @Override
    public int hashCode() {
        // Every success hashes to the class's own hash code, which matches equals treating all
        // successes as equal.
        return error == null ? getClass().hashCode() : error.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (null == o || !getClass().equals(o.getClass())) {
            return false;
        }

        TopicSourceUpdateResponse other = (TopicSourceUpdateResponse)o;
        // The errors are compared with ==, so two successes are equal because both errors are
        // null, and two failures are equal only when they hold the same error instance.
        return error == other.error;
    }

}
