package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * A client that is used to obtain topic streams from the primary server that are then forwarded by its links.
 */
interface FanOutClient extends RemoteTopicOrigin, TopicRemovalStateQueryHandler {
    /**
     * Add a link to be used by this client.
     *
     * @param link the link to add
     */
    void addLink(FanOutLink link);

    /**
     * @return the list of links this client uses to forward topic data
     */
    List<FanOutLink> getLinks();

    /**
     * @return the URL this client uses to connect to a primary server
     */
    String getUrl();

    /**
     * Begin operation of the client.
     */
    void start();

    /**
     * Get a missing topic notifier for a topic selector.
     *
     * @param origin Session ID of the originating entity.
     * @param topicSelector topic selector to notify.
     * @return the notifier.
     */
    MissingTopicNotifier getMissingTopicNotifier(SessionId origin, InternalTopicSelector topicSelector);

    /**
     * Add a single topic when the session is started, if not already known.
     *
     * @param topicPath the path of the topic to add
     * @param specification the specification of the topic to add
     * @throws TopicAddException if it failed to add a topic specification
     */
    void addTopic(String topicPath, TopicSpecification specification) throws TopicAddException;

    /**
     * Remove a single topic.
     *
     * @param path the path of the topic to remove
     */
    void removeTopic(String path);

    /**
     * Removes topics that match the topic selector.
     *
     * @param selector selector to remove topics by
     */
    void removeTopics(InternalTopicSelector selector);

    /**
     * @return the name of this client
     */
    String getName();

    /**
     * Possible states for the client. Clients may move between STARTING, STARTED and CLOSED
     */
    enum State {
        /** The initial state of a client. Will return to closed if a failure occurs. */
        CLOSED,
        /** The client is in the process of starting. */
        STARTING,
        /** The client has started and is now connected to its primary. */
        STARTED,
        /** The client is in the process of restarting. */
        RESTARTING,
        /**
         * The client failed to start and will not attempt to restart.
         * Will only happen if the URL is invalid or the credentials are incorrect
         */
        FAILED,
        /** The client is in the process of closing, it will go to CLOSED when the process is complete. */
        CLOSING
    }
}
