package com.dortaria.diffusion.api.topic;

import java.util.Collection;
import java.util.Set;

/**
 * Represents a node in the topic tree. A node may have child nodes and may hold
 * a {@link Topic}.
 */
public interface TopicTreeNode {

    /**
     * The topic path name-level delimiter.
     */
    String NAME_DELIMITER = "/";

    /**
     * Returns the topic for the specified next element in the path.
     *
     * @param nextElement
     *            a string containing the topic path's next element
     * @return the topic for the specified next element in the path, or null if
     *         the next element is <code>null</code> or the next element is not
     *         in the tree
     */
    Topic getTopic(String nextElement);

    /**
     * Checks if the node has topic defined for the next element on a path.
     *
     * @param nextElement
     *            a string containing the topic path's next element
     * @return true if a valid topic is defined on this node for the next
     *         element on the specified path
     */
    boolean hasTopic(String nextElement);

    /**
     * Returns whether there are any topics below this node.
     *
     * @return <code>true</code> if there are topics below or descendants of
     *         this node, <code>false</code> otherwise
     */
    boolean hasTopics();

    /**
     * Returns a set of topics for all children of this node.
     *
     * @return a set containing all topics under the node including topics under
     *         descendant nodes
     */
    Set<Topic> getTopics();

    /**
     * Returns a set of topics for the specified subtree.
     *
     * @param path
     *            the path to the subtree
     * @return the set of topics which are present in the subtree rooted by the
     *         given path; may be an empty set if there are no topics on the
     *         path
     * @throws TopicInvalidException
     *             if the path is invalid
     */
    Set<Topic> getTopics(String path) throws TopicInvalidException;

    /**
     * Returns a set of all topics in the tree.
     *
     * @return a set containing all topics in the tree
     */
    Set<Topic> getAllTopics();

    /**
     * Get all topics matching the specified topic set.
     *
     * @param topicSet
     *            the topic set to restrict the topics returned.
     * @return a set of topics.
     */
    Set<Topic> getTopics(TopicSet topicSet);

    /**
     * Get all topics matching the collection of specified selectors.
     *
     * @param topicSelectors
     *            the topic selectors to restrict the topics returned.
     * @return a set of topics.
     */
    Set<Topic> getTopics(Collection<TopicSelector> topicSelectors);

    /**
     * Get all topics matching the specified selector.
     *
     * @param topicSelector
     *            the topic selector to restrict the topics returned.
     * @return a set of topics.
     */
    Set<Topic> getTopics(TopicSelector topicSelector);

    /**
     * Removes this node and any descendants from the topic tree.
     *
     * @return true if the this node was succesfully removed from the tree,
     *         otherwise false
     */
    boolean remove();

    /**
     * Removes the topic with name <code>nextElement</code> from the topic tree
     * hierarchy. If the topic has child nodes (descendants) they will also be
     * removed.
     *
     * @param nextElement
     *            the name of the topic to be removed
     * @return true if the topic was found and removed, otherwise false
     */
    boolean removeTopic(String nextElement);

    /**
     * The name of this node only, at its own level of the tree, not the full path; full paths are
     * written with NAME_DELIMITER between levels.
     */
    String getNodeName();

    /**
     * Returns the parent node for this node, or null if there is no parent.
     *
     * @return the parent node if there is one otherwise null
     */
    TopicTreeNode getParent();

    /**
     * @return <code>true</code> if this node is the root node, <code>false</code> otherwise
     */
    boolean isRoot();

    /**
     * @return <code>true</code> if this node contains a topic, <code>false</code> otherwise
     */
    boolean isTopic();

    /**
     * Get the root node in this tree, this will always be the top level of the tree.
     * @return the root node.
     */
    TopicTree getRoot();

    /**
     * Get the level in the topic tree for this node, with the root node at zero.
     * @return the level of this node in the tree.
     */
    int getLevel();

    /**
     * Register an interest to automatically subscribe to the topic at this node. Any
     * sessions that register an interest in this topic will be automatically
     * subscribed.
     * @param autoSubscribe the auto-subscription flag.
     */
    void setAutoSubscribe(boolean autoSubscribe);

    /**
     * @return If the topic at this node is configured to automatically subscribe.
     */
    boolean isAutoSubscribing();

    /**
     * Redeclared so that equality is part of this interface's contract. An implementation that
     * overrides equals must also override hashCode, so that equal nodes always produce equal hash
     * codes.
     */
    @Override
    boolean equals(Object other);

    /**
     * Must agree with equals. If two equal nodes hash differently, hash-based sets and maps will
     * fail to find one of them.
     */
    @Override
    int hashCode();

}
