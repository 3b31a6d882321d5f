package com.dortaria.diffusion.api.topic;

/**
 * Listener interface to be notified of changes to the topics of a
 * {@link TopicTree}.
 *
 * <p>To receive callbacks, implementing classes register themselves using
 * {@link TopicTree#addTopicTreeListener(TopicTreeListener)}.</p>
 *
 * @see TopicTree#addTopicTreeListener(TopicTreeListener)
 * @see TopicTree#removeTopicTreeListener(TopicTreeListener)
 */
public interface TopicTreeListener
{
    /**
     * Notify the listener that a topic has been added.
     *
     * @param topic the added {@link Topic}
     */
    void topicAdded(Topic topic);

    /**
     * Notify the listener that a topic's reference has changed.
     *
     * @param topic the {@link Topic} whose reference has changed
     */
    void topicReferenceChanged(Topic topic);

    /**
     * Notify the listener that a topic has been removed.
     *
     * @param topicName name of the removed topic
     */
    void topicRemoved(String topicName);
}
