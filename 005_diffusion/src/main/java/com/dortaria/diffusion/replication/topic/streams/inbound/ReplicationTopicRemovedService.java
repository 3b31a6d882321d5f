package com.dortaria.diffusion.replication.topic.streams.inbound;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;

import net.jcip.annotations.Immutable;

/**
 * Implements the callback on a replication stream when a topic removed command
 * has been received.
 *
 */
@Immutable
public final class ReplicationTopicRemovedService implements CommandService<TopicRemoved, Void, ReplicationSession> {

    /**
     * Constructor.
     */
    public ReplicationTopicRemovedService() {
        // Nothing to do
    }

    /**
     * No reply is sent on the callback.
     */
    @Override
    public void onRequest(ReplicationSession session, TopicRemoved command, ServiceCallback<Void> ignored) {
        final ReplicationStreamRouting routing = session.getReplicationStreamRouting();
        // The removal carries only the topic id, the same id the add services take from
        // TopicSpecificationInfo.
        routing.onTopicRemoved(session, command.getTopicId());
    }
}
