package com.dortaria.diffusion.topics.views.management;

import com.carrotsearch.hppc.ObjectHashSet;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;

/**
 * The dependencies of reference topics on scalar values read from other topics: on the values of
 * existing topics, and on the paths of topics that do not exist yet.
 */
interface ScalarDependencies {

    /**
     * Records a dependency on a scalar value of an existing topic.
     *
     * @param topic the topic the value is read from
     * @param dependency the dependency
     */
    void addValueDependency(ReferenceSource topic, ScalarValueDependency dependency);

    /**
     * Records a dependency on a topic that does not exist yet.
     *
     * @param serverName the name of the remote server of the topic, or null for a local topic
     * @param path the path of the topic
     * @param dependency the dependency
     */
    void addPathDependency(String serverName, String path, ScalarPathDependency dependency);

    /**
     * Turns the dependencies on the path of a topic that has been added into dependencies on its
     * value.
     *
     * @param topic the topic added
     */
    void topicAdded(ReferenceSource topic);

    /**
     * Forgets the dependencies of and on topics that have been removed, keeping the dependencies
     * on their paths.
     *
     * @param toRemove the topics removed
     * @return the dependent topics to evaluate again, with the names of their views
     */
    Set<Pair<ReferenceSource, String>> topicsRemoved(ObjectHashSet<ReferenceSource> toRemove);

    /**
     * @return whether there are no dependencies
     */
    boolean isEmpty();
}
