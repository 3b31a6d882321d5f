package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.stream.Stream;

/**
 * Provides access to the session topic tree.
 */
public interface TopicTree extends TopicTreeNode {

    /**
     * Find a topic using ordinary synchronization methods. This method
     * will ensure adequate safe publication semantics for callers.
     *
     * @param path The topic path
     * @return the topic at the given path, or {@code null} if no topic
     * exists at that path.
     */
    Topic findTopic(String path);


    /** Stream all nodes in the topic tree of the given class.
     *
     * @param <E> The class of topic node to stream
     * @param nodeClass the Class object for the desired node type
     * @return A stream of topic nodes which will match {@link Class#isInstance} for
     * {@code nodeClass}.
     */
    <E extends TopicNode> Stream<E> streamOf(Class<? extends E> nodeClass);

    /**
     * Retrieve a topic with the given ID. The topic may not necessarily still
     * be present in the topic tree.
     *
     * @param topicId The topic ID to retrieve
     * @return the topic, or {@code null} if no such topic has an ID matching the argument.
     */
    Topic getTopicById(int topicId);

    /**
     * Add the topic node to the topic path index.
     *
     * @param topicNode The topic node to index.
     */
    void addTopicNodeToIndex(TopicNode topicNode);

    /**
     * Remove the topic node from the topic path index.
     *
     * @param topicNode The topic node to remove.
     */
    void removeTopicNodeFromIndex(TopicNode topicNode);

    /**
     * Add the topic to the topic ID index.
     *
     * @param topic The topic to index.
     */
    void addTopicToIdIndex(Topic topic);

    /**
     * Remove the topic from the topic ID index.
     *
     * @param topic The topic to remove.
     */
    void removeTopicFromIdIndex(Topic topic);

    /**
     * Select the topics that match the selector quickly.
     * <p>
     * Note that the topics are not ordered, improving performance.
     *
     * @param selector the selector
     * @return the list of topics that match the selector
     */
    List<Topic> selectTopicsUnordered(InternalTopicSelector selector);

}
