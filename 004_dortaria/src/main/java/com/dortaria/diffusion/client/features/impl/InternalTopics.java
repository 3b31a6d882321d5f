package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.ServerHandler;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.views.TopicViews;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Internal API to the {@link Topics} feature that allows internal client classes
 * to access the missing topic support.
 */
public interface InternalTopics extends Topics, TopicUpdate, TopicViews, SessionTrees {

    /**
     * Add a stream of the raw values and deltas of the topics that match a
     * selector.
     *
     * @param topics the selector
     * @param stream the stream
     * @throws SessionClosedException if the session is closed
     */
    void addTopicStream(TopicSelector topics, TopicStream stream) throws SessionClosedException;

    /**
     * Ask the server for full topic details, where the protocol of the
     * session needs it.
     *
     * @return a future that completes when the server has responded
     */
    CompletableFuture<Object> setTopicDetailsLevel();

    /**
     * Disable the caching of topic values.
     */
    void disableValueCaching();

    /**
     * @return whether the server supports missing topic notifications
     */
    boolean supportsMissingTopicNotifications();

    /**
     * Propagate a missing topic notification to the server.
     *
     * @param selector the selector that selected no topic
     * @param sessionProperties the properties of the session that subscribed
     * @param serverNames the names of the servers the notification passed
     * @param serverIds the IDs of the servers the notification passed
     * @return a future that completes when the server has responded
     */
    CompletableFuture<Void> notifyMissingTopic(
        TopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds);

    /**
     * @return the topic routing of the session
     */
    TopicRouting getTopicRouting();

    /**
     * A stream of the raw values and deltas of the topics that match a
     * selector, and of their subscription lifecycle events.
     */
    interface TopicStream extends Stream {

        /**
         * Called when a topic matching the stream is subscribed.
         *
         * @param topicPath the path of the topic
         * @param specification the specification of the topic
         */
        void onSubscription(String topicPath, TopicSpecification specification);

        /**
         * Called when a value of a subscribed topic has been received.
         *
         * @param topicPath the path of the topic
         * @param specification the specification of the topic
         * @param value the value
         */
        void onValue(String topicPath, TopicSpecification specification, IBytes value);

        /**
         * Called when a delta of a subscribed topic has been received.
         *
         * @param topicPath the path of the topic
         * @param specification the specification of the topic
         * @param delta the delta
         */
        void onDelta(String topicPath, TopicSpecification specification, IBytes delta);

        /**
         * Called when a topic matching the stream is unsubscribed.
         *
         * @param topicPath the path of the topic
         * @param specification the specification of the topic
         * @param reason the reason
         */
        void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason);
    }

    /**
     * {@link ServerHandler} to be notified of paged based events of topics
     * associated with the session.
     */
    public interface PagedNotificationListener extends ServerHandler {

        /**
         * Indication of a record added to the specified {@code recordIndex}.
         *
         * @param topicPath the topic of the root record to which this record
         *        belongs
         * @param recordIndex the index of the record
         * @param recordValue the value of the record
         */
        void onAdd(String topicPath, int recordIndex, Content recordValue);

        /**
         * Indication of the record at the specified {@code recordIndex} having
         * its value changed.
         *
         * @param topicPath the topic of the root record to which this record
         *        belongs
         * @param recordIndex the index of the record
         * @param recordValue the value of the record
         */
        void onUpdate(String topicPath, int recordIndex, Content recordValue);

        /**
         * Indication of records having been removed.
         *
         * @param topicPath the topic of the root record under which the
         *        removals are indicated
         * @param recordIndex the top index for a set of contiguous records
         *        having been removed.
         * @param numberRemoved the total number of records removed.
         */
        void onRemove(String topicPath, int recordIndex, int numberRemoved);

        /**
         * The kinds of paged notification event.
         */
        static enum EventType {
            /**
             * Matches onAdd, a new record at an index.
             */
            ADD,
            /**
             * Matches onUpdate, a changed value at an existing index.
             */
            UPDATE,
            /**
             * Matches onRemove, which carries a count of contiguous records removed rather than a
             * value.
             */
            REMOVE;
        }
    }
}
