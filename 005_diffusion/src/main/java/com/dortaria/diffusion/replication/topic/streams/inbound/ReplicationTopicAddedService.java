/*
 * Handles a topic-added command arriving on a replication stream by handing the topic id, path and
 * specification to the session's stream routing. It passes null as the value, which distinguishes
 * it from the with-value variant, and it never touches the callback.
 */
package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * Implements the callback on a replication stream when a new topic command has
 * been received.
 *
 */
@Immutable
public final class ReplicationTopicAddedService implements CommandService<TopicSpecificationInfo, Void, ReplicationSession> {

    /**
     * Constructor.
     */
    public ReplicationTopicAddedService() {
        // Nothing to do
    }

    @Override
    public void onRequest(ReplicationSession session, TopicSpecificationInfo command, ServiceCallback<Void> ignored) {
        final ReplicationStreamRouting routing = session.getReplicationStreamRouting();
        routing.onTopicAdded(session, command.getTopicId(), command.getPath(), command.getSpecification(), null);
    }
}
