package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Response to adding a topic and creating an update stream for it: whether the topic was created
 * or already existed, and the stream created.
 */
@Immutable
public final class UpdateStreamAddTopicResponse extends CreateUpdateStreamResponse {

    private final TopicCreationResult creationResult;

    /**
     * Constructor for a response that does not say how the topic treats values: such a topic
     * retains its value and supports conflation.
     *
     * @param creationResult whether the topic was created or already existed
     * @param streamId the stream created
     */
    public UpdateStreamAddTopicResponse(TopicCreationResult creationResult, UpdateStreamId streamId) {
        this(creationResult, streamId, true, true);
    }

    /**
     * Constructor.
     *
     * @param creationResult whether the topic was created or already existed
     * @param streamId the stream created
     * @param retainsValue whether the topic retains its value
     * @param supportsConflation whether the topic supports conflation
     */
    public UpdateStreamAddTopicResponse(
        TopicCreationResult creationResult,
        UpdateStreamId streamId,
        boolean retainsValue,
        boolean supportsConflation) {

        super(streamId, retainsValue, supportsConflation);
        this.creationResult = creationResult;
    }

    public TopicCreationResult getCreationResult() {
        return creationResult;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && creationResult == ((UpdateStreamAddTopicResponse) o).creationResult;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), creationResult);
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicResponse{"
            + "creationResult=" + creationResult
            + ", streamId=" + getStreamId()
            + ", retainsValues=" + isRetainsValue()
            + ", supportsConflation=" + isSupportsConflation()
            + '}';
    }
}
