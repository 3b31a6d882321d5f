/*
 * Receives serialised objects from a replication stream and passes each to the receiving session's
 * routing. The routing adds or updates the object through the restorer after checking the session
 * against partition 0.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.replication.streams.ReplicationSession;

import net.jcip.annotations.Immutable;

/**
 * The {@link CommandService} for {@link SerialisedObject}.
 */
@Immutable
public final class SendSerialisedObjectService
    implements CommandService<SerialisedObject, Void, ReplicationSession> {

    @Override
    public void onRequest(
        ReplicationSession command,
        SerialisedObject request,
        ServiceCallback<Void> callback) {
        // The callback is never completed here, so no reply is sent.
        command.getReplicationStreamRouting().onSerialisedObject(command, request);
    }
}
