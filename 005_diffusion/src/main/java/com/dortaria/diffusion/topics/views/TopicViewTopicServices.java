package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Map;

/**
 * Functionality provided to {@link TopicViewService} by the topic tree.
 */
public interface TopicViewTopicServices {

    /**
     * Add a new topic providing a topic specification.
     *
     * @param name of topic to add.
     * @param source of the add.
     * @param topicSpecification for the topic to add.
     * @param evaluator to use for evaluating deltas.
     * @param resum value for the topic to add.
     */
    void addReferenceTopic(
        String name,
        ReferenceSource source,
        TopicSpecification topicSpecification,
        TopicViewModel evaluator,
        IBytes resum);

    /**
     * Essentially a no-op update to request re-evaluation of all dependent topics.
     *
     * @param previousValue just used to satisfy the topic update interface on the server.
     * @param newValue just used to satisfy the topic update interface on the server.
     */
    void updateReferenceTopic(
        String name,
        ReferenceSource source,
        TopicViewModel topicView,
        TopicViewEvaluationContextUpdate update,
        IBytes value,
        IBytes previousValue,
        IBytes newValue);

    /**
     * Ask the topic tree to tell us when it re-evaluates the associated topic.
     * @param name of the topic.
     * @param source of the target topic.
     * @param value associated with the dependency.
     */
    void requestReevaluationOfTopicAgainstTopicView(ReferenceSource source, String name, IBytes value);

    /**
     * Ask the topic tree if the principal can read the topic.
     * @param topicName of the topic.
     * @param principal of the session.
     */
    boolean principalCanRead(String topicName, AuthenticatedPrincipal principal);

    /**
     * Get the topic with the specified name.
     * @param fromPath expressed as a string.
     * @param path to the target topic.
     * @return the {@link ReferenceSource} for the target topic.
     */
    ReferenceSource getTopic(String fromPath, String path);

    /**
     * Get the topic with the specified id.
     * @param fromPath expressed as a string.
     * @param topicId of the target topic.
     * @return the {@link ReferenceSource} for the target topic.
     */
    ReferenceSource getTopic(String fromPath, int topicId);

    /**
     * Add or update the given topic (only used for RESUM of preserved topics).
     */
    void updateOrAddPreservedReferenceTopic(
        String path,
        ReferenceSource referenceSource,
        TopicViewModel topicView,
        TopicSpecification topicSpecification,
        TopicViewEvaluationContextUpdate specificationUpdate,
        IBytes resum);

    /**
     * Add or update the given topic (only used for RESUM of preserved topics).
     *
     * @return {@code true} if the topic was added.
     */
    boolean tryAddOrUpdatePreservedReferenceTopic(
        String path,
        ReferenceSource referenceSource,
        TopicViewModel topicView,
        TopicSpecification topicSpecification,
        TopicViewEvaluationContextUpdate specificationUpdate,
        IBytes resum);

    /**
     * Create a new {@link InternalTopicSpecification}.
     * @param topicType the topic type.
     * @param properties the properties.
     * @return the implementation.
     * @throws IllegalArgumentException if the properties are invalid.
     */
    InternalTopicSpecification<?> newInternalTopicSpecification(TopicType topicType, Map<String, String> properties)
        throws IllegalArgumentException;

    /**
     * Logs that a message with a single value did not provide a value to required property
     * (namely timestamp or path for time series topic views).
     * @param topic the path of the topic
     */
    void logSingleValueToTimeSeriesMappingMessage(String topic);

}
