/*
 * Receives partition events from a replication stream and forwards each one, with the session it
 * arrived on, to the routing object that session supplies.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} to receive {@link PartitionEvent} messages on a
 * replication stream.
 */
@Immutable
public final class PartitionEventService
    implements CommandService<PartitionEvent, Void, ReplicationSession> {

    @Override
    public void onRequest(
        ReplicationSession command,
        PartitionEvent request,
        ServiceCallback<Void> callback) {
        // The callback is not invoked, so this service sends no response to the request.
        command.getReplicationStreamRouting().onPartitionEvent(command, request);
    }
}
