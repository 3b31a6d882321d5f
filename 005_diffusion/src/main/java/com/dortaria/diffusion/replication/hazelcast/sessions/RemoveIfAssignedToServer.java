package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry Processor for removing a session if it is assigned to a server.
 */
@Immutable
public final class RemoveIfAssignedToServer
        implements EntryProcessor<SessionToken, SessionData, Boolean> {
    private static final long serialVersionUID = -1499878238488145895L;
    private final String serverUUid;

    /**
     * @param server the server to remove the session if assigned
     */
    public RemoveIfAssignedToServer(ClusterMember server) {
        // Only the UUID string is kept, so the processor carries a string rather than the member
        // object.
        serverUUid = server.getUuid();
    }

    /**
     * Deletes the entry only when the session is assigned to the given server. Returns true only
     * when it deletes the entry.
     */
    @Override
    public Boolean process(
            Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();

        if (sessionData == null) {
            // Too late!
            return false;
        }

        // A session with no assigned server never equals the UUID, so it is kept.
        if (serverUUid.equals(sessionData.getAssignedServer())) {
            // In Hazelcast, setting the value to null removes the entry from the map.
            entry.setValue(null);
            return true;
        }

        return false;

    }
}
