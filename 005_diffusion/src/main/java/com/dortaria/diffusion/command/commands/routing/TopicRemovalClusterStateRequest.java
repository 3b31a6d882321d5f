package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A request to another server of the cluster for the removal state of the
 * topic at a path.
 */
@Immutable
public final class TopicRemovalClusterStateRequest {

    private final String topicPath;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     */
    public TopicRemovalClusterStateRequest(String topicPath) {
        this.topicPath = topicPath;
    }

    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public int hashCode() {
        return topicPath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o ||
            o instanceof TopicRemovalClusterStateRequest &&
                topicPath.equals(((TopicRemovalClusterStateRequest) o).topicPath);
    }

    @Override
    public String toString() {
        return "TopicRemovalClusterStateRequest [" + topicPath + "]";
    }
}
