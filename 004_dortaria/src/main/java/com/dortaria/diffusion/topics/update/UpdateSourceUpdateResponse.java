package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;

import net.jcip.annotations.Immutable;

/**
 * Response to request to update a topic by an update source.
 *
 */
@Immutable
public enum UpdateSourceUpdateResponse {

    /**
     * Successfully updated.
     */
    SUCCESS(null),

    /**
     * The update is not compatible with the topic.
     */
    INCOMPATIBLE_UPDATE(TopicUpdateControl.INCOMPATIBLE_UPDATE),

    /**
     * The update failed.
     */
    UPDATE_FAILED(TopicUpdateControl.UPDATE_FAILED),

    /**
     * The updater was invalid.
     */
    INVALID_UPDATER(TopicUpdateControl.INVALID_UPDATER),

    /**
     * The update did not find the topic.
     */
    MISSING_TOPIC(TopicUpdateControl.MISSING_TOPIC),

    /**
     * The updated topic is being updated with exclusive access by another
     * updater.
     */

    EXCLUSIVE_UPDATER_CONFLICT(TopicUpdateControl.EXCLUSIVE_UPDATER_CONFLICT),

    /**
     * The topic address was invalid for the update.
     */
    INVALID_ADDRESS(TopicUpdateControl.INVALID_ADDRESS),

    /**
     * The command contained duplicates.
     */
    DUPLICATES(TopicUpdateControl.DUPLICATES),

    /**
     * A delta was applied to a topic that has no value.
     */
    DELTA_WITHOUT_VALUE(TopicUpdateControl.DELTA_WITHOUT_VALUE);

    /**
     * Null only for SUCCESS. Every other constant carries the matching TopicUpdateControl reason.
     */
    private final ErrorReason reason;

    /**
     * Each constant also needs a byte code in UpdateSourceUpdateResponseConverter, or encoding it
     * throws.
     */
    UpdateSourceUpdateResponse(ErrorReason reason) {
        this.reason = reason;
    }

    /**
     * Returns {@code true} if the response denotes an error.
     * <p>
     * All response values are either successes or error reasons.
     *
     * @return {@code true} if the response represents an error.
     */
    public boolean isError() {
        // Any constant other than SUCCESS counts as an error, so a newly added constant is an
        // error by default.
        return this != SUCCESS;
    }

    /**
     * The error reason.
     * <p>
     * The {@link #SUCCESS} value returns {@code null}.
     *
     * @return the error reason, or {@code null} for {@link #SUCCESS}.
     */
    public ErrorReason getError() {
        // Returns null for SUCCESS, so check isError before using the result.
        return reason;
    }
}
