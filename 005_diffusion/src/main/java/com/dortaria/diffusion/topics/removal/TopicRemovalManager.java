package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;

/**
 * Topic removal manager.
 */
public interface TopicRemovalManager extends TopicRemovalContext {

    /** The rate in millis at which to check for removable topics. */
    String TOPIC_REMOVAL_SAMPLE_MILLIS =
        "diffusion.topic.removal.sample.millis";

    /** Default frequency of sampling. */
    long DEFAULT_SAMPLE_MILLIS = 5000L;

    /** The rate in millis at which to sample client sessions for subscriptions. */
    String TOPIC_REMOVAL_SESSION_SAMPLE_MILLIS =
        "diffusion.topic.removal.session.sample.millis";

    /** Default frequency of sampling for session subscriptions. */
    long DEFAULT_SESSION_SAMPLE_MILLIS = 10000L;

    /**
     * Start monitoring topics for removal.
     */
    void startMonitoring();

    /**
     * Stop monitoring topics for removal.
     */
    void stopMonitoring();

    /**
     * Called when a topic is added so that it can be monitored for removal.
     *
     * @param topic topic
     * @param policy topic removal policy
     * @param origin where the topic came from
     */
    void topicAdded(BasicTopic topic,
            TopicRemovalPolicy policy,
            RemoteTopicOrigin origin);

    /**
     * Called when a topic is removed so that it is no longer monitored.
     *
     * @param topicId the topic ID
     */
    void topicRemoved(int topicId);

}
