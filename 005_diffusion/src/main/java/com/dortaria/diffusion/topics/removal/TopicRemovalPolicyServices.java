package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

/**
 * Services for the removal policies of topics.
 */
public interface TopicRemovalPolicyServices {

    /**
     * Prepares the specification of a topic to be added, checking its removal policy.
     *
     * @param path the path of the topic
     * @param specification the specification asked for
     * @param sessionId the session adding the topic
     * @return the specification to add the topic with
     * @throws TopicAddSpecificationException if the removal policy of the specification is
     *         invalid
     */
    TopicSpecification prepareSpecification(
        String path,
        TopicSpecification specification,
        InternalSessionId sessionId) throws TopicAddSpecificationException;

    /**
     * Creates the monitor of the removal criteria of a topic.
     *
     * @param policy the removal policy of the topic
     * @return the monitor
     */
    TopicRemovalMonitor createTopicRemovalMonitor(TopicRemovalPolicy policy);

    /**
     * Parses the removal policy held by the properties of a prepared specification.
     *
     * @param path the path of the topic
     * @param properties the properties of the specification
     * @return the policy, or null if the properties hold none
     * @throws TopicAddSpecificationException if the removal policy is invalid
     */
    TopicRemovalPolicy parsePolicy(String path, Map<String, String> properties)
        throws TopicAddSpecificationException;
}
