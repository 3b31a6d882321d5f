package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.views.RemoteTopic;

import java.util.List;
import java.util.function.Consumer;

/**
 * Maps and stores mirror topics retrieved from a remote server.
 */
interface RemoteTopics {

    /**
     * Gets the remote topic at the given path.
     *
     * @param path the remote topic path
     * @return the remote topic or {@code null}
     */
    RemoteTopic findTopic(String path);

    /**
     * Gets the remote topic with the given id.
     *
     * @param topicId the remote topic id
     * @return the remote topic or {@code null}
     */
    RemoteTopic findTopic(int topicId);

    /**
     * Stores a topic that has been retrieved from the remote server.
     *
     * @param topic the topic to store
     */
    void putTopic(RemoteTopic topic);

    /**
     * Removes the remote topic at the given path.
     *
     * @param path the remote topic path
     * @return the removed remote topic or {@code null}
     */
    RemoteTopic removeTopic(String path);

    /**
     * Iterate over all topics in this store.
     *
     * @param action the action to apply
     */
    void forEach(Consumer<RemoteTopic> action);

    /**
     * Iterate over all topics in this store selected by the given selector.
     *
     * @param selector
     *            the topic selector of topics to iterate over
     * @param action
     *            the action to apply
     */
    void forEachSelectedBy(InternalTopicSelector selector, Consumer<RemoteTopic> action);

    /**
     * Removes all remote topics in this store.
     *
     * @return the removed topics
     */
    List<RemoteTopic> clear();

}
