package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

/**
 * Interface to handle messages received from replication streams.
 */
public interface ReplicationStreamRouting {

    /**
     * Called when a partition event has been received for an active
     * replication stream.
     *
     * @param session The session for which the event has been received.
     * @param event The {@link PartitionEvent} event that has been received.
     */
    void onPartitionEvent(
        ReplicationSession session,
        PartitionEvent event);

    /**
     * Called when a topic has been added by a remote partition and needs
     * to be added locally.
     *
     * @param session The session for which the event has been received.
     * @param remoteTopicId The remote topic id.
     * @param path The path of the topic.
     * @param specification The topic's specification.
     * @param initialValue The initial, serialised value for the topic. Can be <code>null</code>.
     */
    void onTopicAdded(
        ReplicationSession session,
        int remoteTopicId,
        String path,
        TopicSpecification specification,
        IBytes initialValue);

    /**
     * Called when a correctly formatted topic message is received from the
     * replication stream and needs to be applied as an update to the
     * relevant topic.
     *
     * @param session The session for which the message has been received.
     * @param message The {@link ClientTopicMessage} sent over the stream.
     */
    void onTopicMessage(
        ReplicationSession session,
        ClientTopicMessage message);

    /**
     * Called when a topic has been removed in the remote partition.
     *
     * @param session The session for which the topic has been removed.
     * @param remoteTopicId The remote id of the topic removed.
     */
    void onTopicRemoved(
        ReplicationSession session,
        int remoteTopicId);

    /**
     * Called to report that the serialised object with the specified
     * namespace and key has been added or updated.
     *
     * @param session The session on which the event arrived.
     * @param object The serialised object which is to be added or updated.
     */
    void onSerialisedObject(ReplicationSession session, SerialisedObject object);

    /**
     * Called to report that the serialised object with the specified
     * namespace and key has been removed.
     *
     * @param session The session on which the event arrived.
     * @param key The namespace and key for which the removal has occurred.
     */
    void onRemoveSerialisedObject(
        ReplicationSession session,
        SerialisedKey key);
}
