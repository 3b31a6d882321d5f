package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * A link from a client to the local topic tree. Will be a subscribed topic selector.
 */
interface FanOutLink {
    /**
     * @return the selector of topics to pull from the client.
     */
    InternalTopicSelector getSelector();

    /**
     * Begin operation of the link. Will start fetch from the server that the client refers to.
     *
     * @param topicsFeature a feature that can be used to create a topic stream from the primary
     * @throws SessionClosedException when the session is no longer available
     */
    void start(InternalTopics topicsFeature) throws SessionClosedException;

    /**
     * Add a topic to be replicated.
     *
     * @param path          the path of the topic added
     * @param specification the specification of the topic to add
     */
    void addTopic(String path, TopicSpecification specification);

    /**
     * Update a new value for a topic.
     *
     * @param path  the path of the topic to update
     * @param value the value of the topic
     */
    void onValue(String path, IBytes value);

    /**
     * Apply an update to a topic.
     *
     * @param path        the path of the topic to update
     * @param updateValue the value of the update to apply.
     */
    void onDelta(String path, IBytes updateValue);

    /**
     * Remove a topic when it has been removed on the primary.
     *
     * @param path the path of the topic to remove
     */
    void removeTopic(String path);

    /**
     * Close the link.
     */
    void close();

    /**
     * Possible states for the link. Links may move between STARTING, STARTED and CLOSED.
     */
    enum State {
        /** The initial state of a link. Will return to closed if a failure occurs. */
        CLOSED,
        /** The client this link is attached to has yet to start. */
        STARTING,
        /** The link is active. */
        STARTED
    }
}
