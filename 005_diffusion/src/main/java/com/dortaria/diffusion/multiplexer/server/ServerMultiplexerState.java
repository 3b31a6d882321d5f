package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.MultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.IdentifiedTopicNode;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.selections.TopicSelections;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Server Multiplexer state.
 */
@MultiplexerOnly
public interface ServerMultiplexerState extends MultiplexerState {

    /**
     * Constant to configure the write threshold.
     * This only makes sense for the multiplexer to get the value.
     */
    String DIFFUSION_WRITE_THRESHOLD_PROPERTY =
        "diffusion.write.threshold";

    /**
     * Constant to configure the write buffer delay.
     * This only makes sense for the multiplexer to get the value.
     */
    String DIFUSION_WRITE_MAXIMUM_DELAY_PROPERTY =
        "diffusion.write.maximum_delay";

    /**
     * Add the given Topic to the Multiplexer and send an add message.
     * <p>
     * This is called from the Topic thread, wrapped in a
     * {@link java.util.concurrent.CompletableFuture}.
     *
     * @param topic                 a non null {@link Topic}.
     * @param topicMetrics          {@link TopicMetrics} for the topic.
     * @param topicPath             a possibly null {@link List} of
     *                              {@link String} representing a topic
     *                              path. Null will be treated as if it were a
     *                              zero length list.
     * @param replicate             the {@link Replicate} directive for the
     *                              topic.
     */
    void addTopic(
        Topic topic,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        Replicate replicate);

    /**
     * Add the given Topic to the Multiplexer and send an add message.
     * <p>
     * This is called from the Topic thread, wrapped in a
     * {@link java.util.concurrent.CompletableFuture}.
     *
     * @param topic                 a non null {@link Topic}.
     * @param topicMetrics          {@link TopicMetrics} for the topic.
     * @param topicPath             a possibly null {@link List} of
     *                              {@link String} representing a topic
     *                              path. Null will be treated as if it were a
     *                              zero length list.
     * @param replicate             the {@link Replicate} directive for the
     *                              topic.
     * @param initialValueFactory   the factory for creating the initial value.
     *                              Can be null.
     */
    void addTopic(
        Topic topic,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        Replicate replicate,
        LoadMessageFactory initialValueFactory);

    /**
     * Add the given Reference Topic to the Multiplexer and send an add message.
     * This is called from the Topic thread, wrapped in a
     * {@link java.util.concurrent.CompletableFuture}.
     *
     * @param topic                 a non null {@link Topic}.
     * @param referenceTopic        the reference {@link Topic}
     * @param topicMetrics          {@link TopicMetrics} for the topic.
     * @param topicPath             a possibly null {@link List} of
     *                              {@link String} representing a topic
     *                              path. Null will be treated as if it were a
     *                              zero length list.
     */
    void addReferenceTopic(
        Topic topic,
        Topic referenceTopic,
        TopicMetrics topicMetrics,
        List<String> topicPath);

    /**
     * Add the given Derived Topic to the Multiplexer and send an add message.
     * This is called from the Topic thread, wrapped in a
     * {@link java.util.concurrent.CompletableFuture}.
     *
     * @param topic                 a non null {@link Topic}.
     * @param removalMonitor        the {@link TopicRemovalMonitor}
     * @param topicMetrics          {@link TopicMetrics} for the topic.
     * @param topicPath             a possibly null {@link List} of
     *                              {@link String} representing a topic
     *                              path. Null will be treated as if it were a
     *                              zero length list.
     * @param initialValueFactory   the factory for creating the initial value.
     *                              Can be null.
     */
    void addDerivedTopic(
        Topic topic,
        TopicRemovalMonitor removalMonitor,
        TopicMetrics topicMetrics,
        List<String> topicPath,
        LoadMessageFactory initialValueFactory);

    /**
     * Evaluate session path selections.
     *
     * @param clientId the subscriber's id
     * @param topicPath the topic's path
     */
    void evaluateSessionPathSelections(int clientId, String topicPath);

    /**
     * Send a remove message to remote servers for the given topic.
     *
     * @param topic     the {@link Topic} being removed.
     * @param topicPath a possibly null {@link List} of {@link String}
     *                  representing a topic path.
     */
    void removeTopic(Topic topic, List<String> topicPath);

    /**
     * Enable replication of the given Topic.
     *
     * @param topic a non null {@link Topic}.
     */
    void enableReplication(Topic topic);

    /**
     * Enable replication of the given Topic and send the value.
     *
     * @param topic a non null {@link Topic}.
     */
    void enableReplicationAndSendValue(Topic topic);

    /**
     * Disable replication of the given Topic.
     *
     * @param topic a non null {@link Topic}.
     */
    void disableReplication(Topic topic);

    /**
     * Remove the given subscriber's subscription in response to a topic remove.
     *
     * @param subscriber a non null {@link SubscriberMultiplexerState}.
     * @param topic      a non null {@link IdentifiedTopicNode}.
     * @param reason      the non null {@link Topics.UnsubscribeReason}.
     */
    void removeSubscription(
        SubscriberMultiplexerState subscriber,
        IdentifiedTopicNode topic,
        Topics.UnsubscribeReason reason);

    /**
     * Remove the given subscriber's subscription.
     *
     * @param subscriber a non null {@link SubscriberMultiplexerState}.
     * @param topicId    of the {@link MultiplexerTopic} to unsubscribe.
     * @return Returns true if the unsubscribe was successful. It will only be
     * unsuccessful if the topicId no longer refers to a topic in the topic tree
     * at the time this method is called.
     */
    boolean unsubscribe(
        SubscriberMultiplexerState subscriber,
        MessageMultiplexerTopic topicId);

    /**
     * Get the MultiplexerTopic corresponding to a node in the topic tree.
     *
     * @param node a non null {@link Topic}.
     * @return {@link MultiplexerTopic} or null if not in the tree.
     */
    MultiplexerTopic getMultiplexerTopic(Topic node);

    /**
     * Add the given Subscription to the Multiplexer and send a message.
     * <p>
     * This needs to be tightly coupled with any local topic selection added for
     * the client:
     * If the subscription is no longer added, the selection must also be
     * removed, or the number of messages sent towards the client will not
     * decrease. If we don't do this as a CompletableFuture and wait for both
     * to complete, we must not have a scenario where the selection is removed
     * without the subscription also successfully.
     * The sequence of tasks is: add to topic multiplexer, add to topic
     * selection, (other tasks), remove topic selection, remove topic
     * subscription.
     *
     * @param subscriber a non null {@link SubscriberMultiplexerState}.
     * @param topic      a non null {@link IdentifiedTopicNode}.
     */
    void addSubscription(
        SubscriberMultiplexerState subscriber,
        IdentifiedTopicNode topic);

    /**
     * Publish a value to the Topic.
     *
     * @param topic     a non null {@link Topic}.
     * @param valueFactory the value factory for the new value.
     */
    void publishValue(Topic topic, LoadMessageFactory valueFactory);

    /**
     * Publish a value to the Topic, removing the previous value. Removes
     * any previous value, for example on local connection flip.
     *
     * @param topic     a non null {@link Topic}.
     * @param value     the new value as an {@link IBytes}.
     */
    void publishValueRemoveValue(Topic topic, IBytes value);

    /**
     * Publish a value to the Topic without storing it.
     *
     * @param topic     a non null {@link Topic}.
     * @param value     the new value as an {@link IBytes}.
     */
    void publishValueStateless(Topic topic, IBytes value);

    /**
     * Publish a delta to the Topic.
     *
     * @param topic          a non null {@link Topic}.
     * @param valueFactory    the value factory for the new value.
     * @param deltaMessage      the delta message
     */
    void publishDelta(
        Topic topic,
        LoadMessageFactory valueFactory,
        IBytes deltaMessage);

    /**
     * Publish a value to all reference topics for the given owner.
     *
     * @param owner     a non null {@link Topic}.
     * @param value     the new value to publish to the reference topics.
     */
    void publishValueToReferenceTopic(Topic owner, IBytes value);

    /**
     * Publish a delta to all reference topics for the given owner.
     *
     * @param owner          a non null {@link Topic}.
     * @param oldValue      the old value.
     * @param delta         the delta message.
     */
    void publishDeltaToReferenceTopic(
        Topic owner,
        IBytes oldValue,
        IBytes delta);

    /**
     * Publish a delta message to the client and a value message to replicas.
     *
     * @param topic          a non null {@link Topic}.
     * @param valueFactory    the value factory for the new value.
     * @param deltaMessage      the delta message.
     */
    void publishDeltaToSubscribersValueToReplicas(
        Topic topic,
        LoadMessageFactory valueFactory,
        IBytes deltaMessage);

    /**
     * Re-publish a value to all peers.
     *
     * @param topic a non null {@link Topic}.
     */
    void republishValueToReplicas(Topic topic);

    /**
     * Publish a value to all peers.
     *
     * @param topic a non null {@link Topic}.
     * @param valueFactory {@link LoadMessageFactory} for generating the value.
     */
    void publishValueToReplicas(
        Topic topic,
        LoadMessageFactory valueFactory);

    /**
     * Get the {@link TopicNotificationSelections} for the {@link Topic} tree.
     * @return a non null {@link TopicNotificationSelections}.
     */
    TopicNotificationSelections getTopicNotificationSelections();

    /**
     * Determine if the TopicTree path of newTopic is selected by any of the
     * TopicSelectors from clients under the client to be added.
     *
     * @param singleClient     a non null {@link SubscriberMultiplexerState}.
     * @param notificationClient the target client.
     * @param newTopic        the path of the topic being added.
     * @return true if the topic is selected, false otherwise.
     */
    boolean topicNotificationsSelectPath(
        SubscriberMultiplexerState singleClient,
        ConversationId notificationClient,
        String newTopic);

    /**
     * Add path to the index of topic selections.
     *
     * @param subscriberMultiplexerState the subscriber using the selections
     * @param path to be added
     */
    void addToSelectionIndex(
        SubscriberMultiplexerState subscriberMultiplexerState,
        String path);

    /**
     * Remove path from the index of topic selections.
     *
     * @param subscriberMultiplexerState the subscriber using the selections
     * @param path to be removed
     */
    void removeFromSelectionIndex(
        SubscriberMultiplexerState subscriberMultiplexerState,
        String path);

    /**
     * Get the {@link OneWayServiceLocator.OneWayServiceReferenceFactory} for
     * subscription notification messages.
     *
     * @return the non null reference factory.
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicSpecificationInfo>
    getNotifySubscriptionReferenceFactory();

    /**
     * Get the {@link OneWayServiceLocator.OneWayServiceReferenceFactory} for
     * unsubscription notification messages.
     *
     * @return the non null reference factory.
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<UnsubscriptionNotification>
    getNotifyUnsubscriptionReferenceFactory();

    /**
     * Get the {@link OneWayServiceLocator.OneWayServiceReferenceFactory} for
     * topic added event notifications.
     *
     * @return a non null reference factory.
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicNotificationEvent>
    getTopicNotificationEventReferenceFactory();

    /**
     * Get the {@link OneWayServiceLocator.OneWayServiceReferenceFactory} for
     * topic descendant notifications.
     *
     * @return a non null reference factory.
     */
    OneWayServiceLocator.OneWayServiceReferenceFactory<TopicDescendantEvent>
    getTopicDescendantEventReferenceFactory();

    /**
     * Add a replication stream to the multiplexer.
     *
     * @param client a non null {@link MultiplexerClientState}.
     * @param stream a non null {@link MultiplexerReplicationStream}.
     */
    void addReplicationStream(
        MultiplexerClientState client,
        MultiplexerReplicationStream stream);

    /**
     * On partition event.
     *
     * @param event    the non null {@link PartitionEvent}
     */
    void onPartitionEvent(PartitionEvent event);

    /**
     * Handle serialized object.
     *
     * @param serialisedObject a non null {@link SerialisedObject}.
     */
    void serialisedObject(SerialisedObject serialisedObject);

    /**
     * RemoveSerialisedObject.
     *
     * @param objectKey the non null {@link SerialisedKey}
     */
    void removeSerialisedObject(SerialisedKey objectKey);

    /**
     * {@link MultiplexerTopic} {@link SubscriptionFilters}.
     *
     * @return the non null {@link SubscriptionFilters}.
     */
    SubscriptionFilters getSubscriptionFilters();

    /**
     * Returns the Zlib {@link TopicMessageFormat}.
     *
     * @return the Zlib {@link TopicMessageFormat}.
     */
    TopicMessageFormat getZlibMessageFormat();

    /**
     * Set the {@link TopicMetrics} on the given {@link Topic}.
     *
     * @param topic the non null {@link Topic}.
     * @param topicMetrics the non null {@link TopicMetrics}.
     */
    void setTopicMetrics(Topic topic, TopicMetrics topicMetrics);

    /**
     * Return the unique TopicSelections manager.
     *
     * @return The non null topic selections manager
     */
    InternSet<TopicSelections> getInternedTopicSelections();

    /**
     * Set the removal state for a remote topic.
     *
     * WARNING: this must only be called from the subscription change queue to
     * avoid races.
     *
     * @param remoteTopicsClient the remote server to update.
     * @param topic the topic to query.
     * @param removalState the removal state to set.
     */
    void setRemoteTopicRemovalState(
        SubscriberMultiplexerState remoteTopicsClient,
        Topic topic,
        boolean removalState);

    /**
     * Looks up the removal state for a topic.
     *
     * This method is only for use by a {@link BasicTopic} to figure out how it
     * should respond to a remote server. It must only be called from the
     * {@link Topic} thread of the passed in node.
     *
     * @param node the {@link Topic} to query.
     * @return the removal state.
     */
    MultiplexerDownstreamTopicRemovalState precheckDownstreamTopicRemoval(
        BasicTopic node);

    /**
     * Queries all remote servers for topic removal.
     *
     * WARNING: This must only send the query to the subscribers if the state
     * is currently unknown on the remote servers.
     *
     * This method is only for use by a {@link BasicTopic} to figure out how it
     * should respond to a remote server. It must only be called from the
     * {@link Topic} thread of the passed in node.
     *
     * @param node the {@link Topic} to query.
     * @return a list of {@link CompletableFuture}s that complete with the
     * remote state once the query is complete.
     */
    List<CompletableFuture<TopicRemovalStateResponse>> queryDownstreamTopicRemoval(
        BasicTopic node);

    /**
     * Trigger a re-evaluation of all subscriptions for the given subscriber.
     *
     * @param subscriber the non null subscriber.
     * @param fromAuthenticatedPrincipal the principal to re-evaluate with.
     */
    void reevaluateSubscriptions(
        SubscriberMultiplexerState subscriber,
        AuthenticatedPrincipal fromAuthenticatedPrincipal);

    /**
     * Trigger a re-evaluation of all subscriptions for the given
     * subscribers if the topics are found under the given {@link PathFilter}.
     *
     * @param pathFilter  the non-null {@link PathFilter} defining the subtree
     * @param subscriberIds the subscribers to re-evaluate, or
     * {@code null} for all subscribers
     */
    void reevaluateSubscriptions(
        PathFilter pathFilter,
        BitSet subscriberIds);

    /**
     * Trigger a re-evaluation of all subscriptions for the all subscribers if
     * the topics are found under the given {@link PathFilter}.
     */
    void reevaluateSubscriptions(
        PathFilter pathFilter);

    /**
     * Returns the {@link TopicTree}
     *
     * @return the topic tree.
     */
    TopicTree getTopicTree();

    /**
     * Checks the topic state consistency. If inconsistent throws a
     * {@link IllegalStateException}, if consistent does nothing.
     */
    void assertTopicStateIsConsistent() throws IllegalStateException;

    /**
     * Whether the given principal may read the topic at the given path.
     */
    boolean canReadTopic(AuthenticatedPrincipal root, String path);

    /**
     * Enumerates the downstream topic removal states.
     */
    enum MultiplexerDownstreamTopicRemovalState {
        /**
         * Values returned by precheckDownstreamTopicRemoval, which is called only from the Topic
         * thread of the node it is given.
         */
        UNSATISFIED,
        SATISFIED,
        /**
         * By the contract of queryDownstreamTopicRemoval, remote servers are queried only while
         * the state is still unknown.
         */
        UNKNOWN
    }
}
