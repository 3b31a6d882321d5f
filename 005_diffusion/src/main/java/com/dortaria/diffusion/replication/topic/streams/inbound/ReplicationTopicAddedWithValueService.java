/*
 * Handles a topic-added-with-value command arriving on a replication stream. The specification
 * info is unpacked into id, path and specification, and passed with the value to the session's
 * stream routing. Keeps no state and never touches the callback.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * Implements the callback on a replication stream when a new topic with an
 * initial value command has been received.
 *
 */
@Immutable
public final class ReplicationTopicAddedWithValueService implements
        CommandService<TopicAddedWithValue, Void, ReplicationSession> {

    /**
     * Constructor.
     */
    public ReplicationTopicAddedWithValueService() {
        // Nothing to do
    }

    @Override
    public void onRequest(ReplicationSession session, TopicAddedWithValue command,
            ServiceCallback<Void> ignored) {
        final ReplicationStreamRouting routing = session.getReplicationStreamRouting();
        final TopicSpecificationInfo info = command.getTopicSpecificationInfo();
        // The raw byte array is converted to IBytes here because the routing call takes the value
        // in that form; the plain topic-added service passes null in this position.
        routing.onTopicAdded(session, info.getTopicId(), info.getPath(), info.getSpecification(),
                IBytes.toIBytes(command.getValue()));
    }
}
