package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.servers.RemoteTopicServices;
import com.dortaria.diffusion.sessiontrees.SessionPathServices;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.mqtt.TopicAuthorizationServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.topics.views.management.TopicViewsListener;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * An interface for services for topic features.
 *
 */
public interface TopicServices extends TopicViewTopicServices, TopicViewsListener, RemoteTopicServices,
        SessionPathServices, TopicAuthorizationServices {

    /**
     * Adds a fan out topic.
     *
     * @param topicPath The path of the topic to add.
     * @param specification The topic specification
     * @param origin The topic server origin.
     *
     * @return The created topic and the topic add result.
     *
     * @throws TopicAddException If the topic can not be added.
     * @throws AccessDeniedException If the client is not authorised to add the topic.
     */
    Pair<UniversalTopic, TopicControl.AddTopicResult> addFanOutTopic(
        String topicPath,
        TopicSpecification specification,
        RemoteTopicOrigin origin) throws TopicAddException, AccessDeniedException;

    /**
     * Add a topic on the event path.
     *
     * @param topicPath The path of the topic to add.
     * @param operationType The operation type.
     * @param specification The specification of the topic to add.
     *
     * @return A {@link CompletionStage} that will complete to the underlying topic and result when the request is
     * complete.
     * @param constraint The constraint for the initial value.
     * @param value The initial value to set on the topic.
     *
     * @throws AccessDeniedException If the topic may not be added.
     */
    CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value) throws AccessDeniedException;

    /**
     * Add a topic on the event path.
     *
     * @param topicPath The path of the topic to add.
     * @param operationType The operation type.
     * @param specification The specification of the topic to add.
     *
     * @return A {@link CompletionStage} that will complete to the underlying topic and result when the request is
     * complete.
     *
     * @throws AccessDeniedException If the topic may not be added.
     */
    default CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String topicPath,
        OperationType operationType,
        TopicSpecification specification) throws AccessDeniedException {

        // No constraint is applied and null is passed as the initial value. Callers that need
        // either must use the five-argument form.
        return addTopicAsync(topicPath, operationType, specification, Unconstrained.get(), null);
    }

    /**
     * Add a topic and create an update stream on the event path.
     * @param topicPath The path of the topic to add.
     * @param specification The specification of the topic to add.
     * @param constraint The constraint for the initial value.
     * @param value The initial value to set on the topic.
     *
     * @return A {@link CompletionStage} that will complete to the result of adding the topic when the topic has been
     * added and is ready to receive updates.
     *
     * @throws AccessDeniedException If the topic may not be added.
     */
    CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String topicPath,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value) throws AccessDeniedException;

    /**
     * Determines whether an update stream is valid.
     * @param streamId The id of the stream which needs to be validated
     * @return A {@link CompletionStage} that will be completed when the stream is valid
     */
    CompletionStage<Void> isUpdateStreamValid(UpdateStreamId streamId);

    /**
     * Set the value of a topic.
     *
     * @param streamId The stream identity.
     * @param value The value to set the topic to.
     *
     * @return A {@link CompletionStage} that will complete when the request is complete.
     */
    CompletionStage<?> streamSetValue(UpdateStreamId streamId, final IBytes value);

    /**
     * Apply a delta update to a topic.
     *
     * @param streamId The stream identity.
     * @param delta The delta.
     *
     * @return A {@link CompletionStage} that will complete when the request is complete.
     */
    CompletionStage<?> streamApplyDelta(UpdateStreamId streamId, final IBytes delta);

    /**
     * Appends a new single event to a time series topic.
     *
     * @param topic the time series topic
     * @param valueEncoding the encoding of the value being appended
     * @param valueSchema the schema of the value being appended
     * @param value the value of the event being appended
     *
     * @return a {@link CompletionStage} that will complete to an {@link TimeSeries.EventMetadata} when the event has
     *         been appended.
     */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value);

    /**
     * Appends a new single event with the expected sequence number to a time series topic.
     *
     * @param topic the time series topic
     * @param valueEncoding the encoding of the value being appended
     * @param valueSchema the schema of the value being appended
     * @param value the value of the event being appended
     * @param sequence the sequence number expected for the new event
     *
     * @return a {@link CompletionStage} that will complete to an {@link TimeSeries.EventMetadata} when the event has
     *         been appended.
     */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value,
        long sequence);

    /**
     * Replace an event with a given sequence number in a time series topic.
     *
     * @param topic the time series topic
     * @param valueEncoding the encoding of the value being appended
     * @param valueSchema the schema of the value being appended
     * @param value the value of the event being appended
     * @param sequence the sequence number expected of the event being replaced
     * @param locked an optional consumer to hold a lock for the value being replaced
     *
     * @return a {@link CompletionStage} that will complete to an {@link TimeSeries.EventMetadata} when the event has
     *         been replaced.
     */
    CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic,
        String valueEncoding,
        DataType<?> valueSchema,
        IBytes value,
        long sequence,
        Consumer<TimeSeries.EventMetadata> locked);

    /**
     * Remove a topic.
     *
     * @param topic The topic to remove.
     * @param operationType The type of operation.
     */
    CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operationType);

    /**
     * Remove the given topics.
     *
     * @param topics The topics to remove.
     * @param operationType The type of operation.
     */
    CompletionStage<Integer> removeTopicsAsync(Collection<? extends Topic> topics, OperationType operationType);

    /**
     * Remove the given topics that are neither replicated nor reference topics.
     *
     * @param topics The topics to remove.
     * @param operationType The type of operation.
     */
    int removeNonReplicatedNonReferenceTopics(Collection<? extends Topic> topics, OperationType operationType);

    /**
     * Remove the topics matching the selector that are neither replicated nor reference topics.
     *
     * @param selector The selector describing the topics to remove.
     * @param operationType The type of operation.
     * @throws AccessDeniedException If an APPLICATION removal lacks MODIFY_TOPIC for the selector.
     */
    int removeNonReplicatedNonReferenceTopics(
            InternalTopicSelector selector,
            OperationType operationType);

    /**
     * Called when file recovery is complete.
     */
    void onFileRecoveryComplete();

    /**
     * Validate that topic properties can be used in topic specifications.
     * Some properties, which names start with '_', are reserved for the internal use and should not be set directly.
     *
     * @param properties The use properties
     *
     * @throws TopicAddSpecificationException if some user property names are not allowed
     */
    static void validateTopicPropertiesForAdd(Map<String, String> properties) throws TopicAddSpecificationException {
        // Only keys are checked and values are not restricted. An empty map passes.
        for (final String propertyKey : properties.keySet()) {
            // Reserve propertyKey names starting with '_' for internal use
            if (propertyKey.startsWith("_")) {
                // The check stops at the first reserved key, in the map's iteration order. If
                // several keys start with '_', which one is named depends on that order. For
                // example, keys "_a" and "b" fail naming "_a".
                throw new TopicAddSpecificationException("Illegal property " + propertyKey);
            }
        }
    }

    /**
     * For {@code exceptionally} on the future of an add: an argument that the add rejects is
     * invalid data too. Never returns.
     *
     * @param <T> the result type of the future
     * @param ex the failure of the add
     *
     * @throws InvalidDataException if the cause is an {@link IllegalArgumentException}
     * @throws CompletionException wrapping any other cause
     */
    static <T> T invalidDataIfArgumentRejected(Throwable ex) {
        final Throwable cause = ex instanceof CompletionException ? ex.getCause() : ex;
        throw cause instanceof IllegalArgumentException ?
            new InvalidDataException(cause.getMessage()) : new CompletionException(cause);
    }

    /**
     * Perform a range query on a time series topic.
     *
     * @param topic the time series topic
     * @param parameters the range query parameters
     *
     * @return a {@link CompletionStage} that will complete to result of the time series range query.
     */
    CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters);


}
