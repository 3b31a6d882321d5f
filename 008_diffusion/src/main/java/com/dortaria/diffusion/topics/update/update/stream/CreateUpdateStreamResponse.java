/*
 * Carries what a stream creation returns: the new stream's identifier and two flags, one for
 * whether the value is retained and one for whether conflation is supported. Instances are value
 * objects: equals and hashCode cover all three fields. Unlike the request classes, this class does
 * not supply a journal context.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The response to a create update stream request.
 */
@Immutable
public class CreateUpdateStreamResponse {

    /**
     * equals calls this field's own equals method, so it must be non-null.
     */
    private final UpdateStreamId streamId;
    private final boolean retainsValue;
    private final boolean supportsConflation;

    public CreateUpdateStreamResponse(
        UpdateStreamId streamId,
        boolean retainsValue,
        boolean supportsConflation) {

        this.streamId = streamId;
        this.retainsValue = retainsValue;
        this.supportsConflation = supportsConflation;
    }

    public UpdateStreamId getStreamId() {
        return streamId;
    }

    public boolean isRetainsValue() {
        return retainsValue;
    }

    public boolean isSupportsConflation() {
        return supportsConflation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CreateUpdateStreamResponse that = (CreateUpdateStreamResponse)o;
        // The two booleans are compared first, so the identifier's equals is reached only when
        // both flags match.
        return retainsValue == that.retainsValue
            && supportsConflation == that.supportsConflation
            && streamId.equals(that.streamId);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same three fields that equals compares keeps equal responses
        // hashing alike. The two booleans are boxed for the call.
        return Objects.hash(streamId, retainsValue, supportsConflation);
    }

    @Override
    public String toString() {
        // The retainsValue flag appears under the label "retainsValues".
        return "CreateUpdateStreamResponse{"
            + "streamId=" + streamId
            + ", retainsValues=" + retainsValue
            + ", supportsConflation=" + supportsConflation
            + '}';
    }
}
