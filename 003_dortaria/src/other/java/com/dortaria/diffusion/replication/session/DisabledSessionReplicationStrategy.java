/*
 * Implements SessionReplicationStrategy without replicating anything. getClientInfo returns null
 * for every session, and createSession, deleteSession and reassignSession all return false. By the
 * interface's contract, none of those operations counts as successful and no client is ever taken
 * over.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;

import net.jcip.annotations.Immutable;

/**
 * A non operational {@link SessionReplicationStrategy}
 */
@Immutable
public final class DisabledSessionReplicationStrategy implements SessionReplicationStrategy {

    @Override
    public ClientInfo getClientInfo(SessionId sessionId) {
        return null;
    }

    @Override
    public boolean createSession(InternalClient client) {
        return false;
    }

    @Override
    public boolean deleteSession(InternalClient client) {
        return false;
    }

    @Override
    public boolean reassignSession(InternalClient client) {
        return false;
    }
}
