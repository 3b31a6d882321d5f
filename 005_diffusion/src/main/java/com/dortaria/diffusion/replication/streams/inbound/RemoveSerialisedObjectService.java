/*
 * Handles a replication stream command that removes a serialised object by namespace and key. It
 * hands the command to the receiving session's routing, which checks that session against
 * partition 0 before removing.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;

import net.jcip.annotations.Immutable;

/**
 * The {@link CommandService} for removal of the serialised object with a
 * {@link SerialisedKey}.
 */
@Immutable
public final class RemoveSerialisedObjectService
    implements CommandService<SerialisedKey, Void, ReplicationSession> {

    @Override
    public void onRequest(
        ReplicationSession command,
        SerialisedKey request,
        ServiceCallback<Void> callback) {
        // The session is used twice: once to find the routing and once as the argument the routing
        // checks. The callback is left unused.
        command.getReplicationStreamRouting().onRemoveSerialisedObject(command, request);
    }
}
