package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import net.jcip.annotations.Immutable;

/**
 * Response to a topic update request.
 */
@Immutable
public final class UpdateTopicResponse {

    private final UpdateSourceUpdateResponse response;

    /**
     * Constructor.
     *
     * @param response the outcome of the update
     */
    public UpdateTopicResponse(UpdateSourceUpdateResponse response) {
        this.response = response;
    }

    /**
     * @return the outcome of the update
     */
    public UpdateSourceUpdateResponse getResponse() {
        return response;
    }

    /**
     * @return the reason the update failed, or null if it succeeded
     */
    public ErrorReason getError() {
        return response.getError();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof UpdateTopicResponse && response == ((UpdateTopicResponse) o).response;
    }

    @Override
    public int hashCode() {
        return response.hashCode();
    }

    @Override
    public String toString() {
        return "UpdateTopicResponse[" + response + ']';
    }
}
