package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Mechanism for replicating topics, updates and subscriptions across the
 * diffusion cluster.
 *
 * By registering a TopicReplicationListener with the service any topic
 * added to or removed from the replicating pool will be propagated to
 * the listener.
 *
 * By ensuring that any update is propagated to the replicating pool then
 * any other cluster member listening will also receive the update.
 *
 * The topic itself is also bound to a particular server. A bound topic
 * is one where the server that owns the topic is solely responsible for
 * its messages. Non bound topics have many sources for their messages.
 * Application provided feeds for example can never be bound, potentially any
 * server that has a feed connected is publishing.
 *
 *
 */
public interface TopicReplicationService {

    /**
     * Add an update listener for the given topic. Any update received for
     * the topic on the other servers will be provided to the listener given.
     *
     * In practice when a topic is added to the local server, a replication
     * listener is triggered on the other servers and a template subscription is
     * added to the local topic tree. The template listener will be responsible
     * for receiving any messages from the other members and forwarding them on
     * to the updateListener.
     *
     * @param topicName
     *            The topic to setup the listener
     * @param updateListener
     *            The listener to provide updates to
     */
    void setUpdateListener(String topicName, TopicUpdateListener updateListener);

    /**
     * Remove any update listener for a topic.
     *
     * @param topicName
     *            The topic to remove the listener from
     */
    void removeUpdateListener(String topicName);

    /**
     * Add a new topic for replication.
     *
     * @param topicPath
     *            The path to the topic
     * @param details
     *            The topic details
     */
    void add(String topicPath, TopicDetails details);

    /**
     * This method is used to add a topic to the replicating collection when
     * a locally maintained collection is no longer needed because the
     * source data for the topic may have many servers. E.g. from application
     * provided feeds.
     *
     * @param topicName
     *            The name of the topic to request snapshots for
     */
    void requestSnapshot(String topicName);

    /**
     * Return the details for the topic.
     *
     * @param topicName
     *            The topic being selected for
     * @return The details for the named topic
     */
    TopicDetails getTopicDetails(String topicName);

    /**
     * Remove a topic from replication.
     *
     * @param topicPath
     *            The topic to remove
     */
    void remove(String topicPath);

    /**
     * Add a replication listener, requesting either add or remove events
     * from the replicating pool.
     *
     * @param listener
     *            The replication listener to add
     */
    void addReplicationListener(TopicReplicationListener listener);

    /**
     * Remove a replication listener.
     *
     * @param listener
     *            The replication listener to remove
     */
    void removeReplicationListener(TopicReplicationListener listener);

    /**
     * Update a replicated topic.
     *
     * Updates via a replicated session are provided via remove() and add()
     * instead of through this interface.
     *
     * @param name
     *            The topic to update
     * @param messageType
     *            The message type
     * @param userHeaders
     *            The user provided message headers
     * @param messagePayload
     *            The message payload
     * @param originalPriority
     *            The original message priority
     */
    void update(String name, byte messageType, List<String> userHeaders,
            ByteBuffer messagePayload, int originalPriority);

    /**
     * Provide a handler which will deal with triggering snapshots.
     *
     * @param topicName
     *          An expression to define which topics snapshots will be generated
     *          for.
     * @param reqHandler
     *          The handler that will generate snapshots.
     */
    void provideSnapshots(String topicName, SnapshotRequestHandler reqHandler);

    /**
     * Bind the topic to the local node.
     *
     * By binding a topic we confirm that this is the single source of
     * data for the topic, otherwise other members of the diffusion cluster
     * may be publishing data for the topic.
     *
     * By binding the topic to the local node other nodes may not update the
     * topic to cause a replicated topic add or remove, nor may they send
     * updates for the topic.
     *
     * Snapshots where appropriate should be requested.
     *
     * @param topic
     *          The topic to bind.
     *
     * @return  True if successful, false otherwise
     */
    boolean bind(String topic);

    /**
     * If this topic ID has already been bound by a peer node, then no action is needed.
     * @param topicID The topic we're interested in
     * @return true if it's bound.
     */
    boolean hasBinding(String topicID);

    /**
     * Forces a binding for a topic to a server.
     *
     * Overwrites any previous setting.
     *
     * Should only be used when a server is taking over some unbound
     * state and needs to unbind other servers.
     *
     * Should be used cautiously and with due regard to the possibility of
     * the previously bound server still being around.
     *
     * @param topic
     *            The topic to bind
     *
     */
    void forceBind(String topic);

    /**
     * Return the bindings that have been made to a server.
     *
     * @param uuid
     *          The uuid of the server
     * @return the collection of bindings against the server
     */
    Collection<String> getBindings(String uuid);
}
