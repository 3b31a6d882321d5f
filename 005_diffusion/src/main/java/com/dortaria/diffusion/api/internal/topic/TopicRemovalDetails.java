package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

import net.jcip.annotations.Immutable;

/**
 * Class that details the removal policy details for a given topic to be created.
 */
@Immutable
public final class TopicRemovalDetails {

    /**
     * The factory for topic removal monitors.
     */
    private final TopicRemovalPolicyServices removalServices;

    /**
     * The policy for this topic.
     */
    private final TopicRemovalPolicy thePolicy;

    /**
     * The remote origin for this topic.
     */
    private final RemoteTopicOrigin theRemoteTopicOrigin;

    /**
     * Constructor.
     *
     * @param removalServices
     *      factory of removal policies.
     * @param policy
     *      the policy to attach to the topic
     * @param remoteTopicOrigin
     *      remote topic origin for this create topic detail set.
     */
    public TopicRemovalDetails(
        TopicRemovalPolicyServices removalServices,
        TopicRemovalPolicy policy,
        RemoteTopicOrigin remoteTopicOrigin
    ) {
        this.removalServices = removalServices;
        this.thePolicy = policy;
        this.theRemoteTopicOrigin = remoteTopicOrigin;
    }

    /**
     * Create a monitor for this topic if it has a policy.
     *
     * @return an attached topic removal monitor.
     */
    public TopicRemovalMonitor createMonitor() {
        // A null policy means no automatic removal. The shared null monitor is returned instead of
        // null, so callers need no null check, but its criteria methods throw.
        if (thePolicy != null) {
            return removalServices.createTopicRemovalMonitor(thePolicy);
        } else {
            return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
        }
    }

    /**
     * Adds the topic to the removal manager if it has a policy.
     *
     * @param manager
     *      the manager to add to.
     * @param topic
     *      the associated topic.
     */
    public void addToRemovalManager(
        TopicRemovalManager manager,
        BasicTopic topic
    ) {
        // Without a policy the manager is never told about the topic, matching createMonitor
        // returning the null monitor.
        if (thePolicy != null) {
            manager.topicAdded(
                topic,
                thePolicy,
                theRemoteTopicOrigin);
        }
    }
}
