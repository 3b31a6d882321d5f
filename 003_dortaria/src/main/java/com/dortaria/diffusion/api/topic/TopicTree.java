package com.dortaria.diffusion.api.topic;

/**
 * Diffusion TopicTree API.
 *
 * <p>A {@link TopicTreeNode} representing the tree of topics of a
 * {@link TopicProvider}, with support for tree and deletion listeners.</p>
 *
 * @see TopicProvider
 */
public interface TopicTree extends TopicTreeNode
{
    /**
     * Return the topic corresponding to the given name.
     *
     * @param name target topic name to find
     * @return the topic
     */
    @Override
    Topic getTopic(String name);

    /**
     * Add a {@link TopicTreeListener}.
     *
     * @param listener receiving tree events
     * @return whether the listener was added
     * @see #removeTopicTreeListener(TopicTreeListener)
     */
    boolean addTopicTreeListener(TopicTreeListener listener);

    /**
     * Remove a {@link TopicTreeListener}.
     *
     * @param listener {@link TopicTreeListener} to be removed
     * @return whether the listener was removed
     * @see #addTopicTreeListener(TopicTreeListener)
     */
    boolean removeTopicTreeListener(TopicTreeListener listener);

    /**
     * Add a {@link TopicDeletionListener}.
     *
     * @param listener receiving deletion events
     * @return whether the listener was added
     * @see #removeTopicDeletionListener(TopicDeletionListener)
     */
    boolean addTopicDeletionListener(TopicDeletionListener listener);

    /**
     * Remove a {@link TopicDeletionListener}.
     *
     * @param listener {@link TopicDeletionListener} to be removed
     * @return whether the listener was removed
     * @see #addTopicDeletionListener(TopicDeletionListener)
     */
    boolean removeTopicDeletionListener(TopicDeletionListener listener);

}
