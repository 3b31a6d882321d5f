package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * An exception to signal that topic add has failed because the cluster is
 * repartitioning.
 */
public final class TopicAddClusterRepartitionException extends TopicAddException {

    private static final long serialVersionUID = 2881175341699886395L;

    /**
     * Create exception for add to topic tree failure.
     *
     * @param topicPath
     *            the topic
     */
    public TopicAddClusterRepartitionException(String topicPath) {
        // The path is quoted in the message, e.g. path a/b gives "Topic 'a/b' could not be added
        // because the cluster is repartitioning".
        super("Topic '" + topicPath + "' could not be added because the cluster is repartitioning");
    }

    @Override
    public ErrorReason toErrorReason() {
        // Reported to the client as CLUSTER_REPARTITION.
        return ErrorReason.CLUSTER_REPARTITION;
    }
}
