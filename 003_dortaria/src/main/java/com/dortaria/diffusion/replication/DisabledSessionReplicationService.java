/*
 * Stands in for session replication when it is switched off and holds no state: add and assignToMe
 * always report false, getSelectionsFor and getClientInfo always return null, and the other calls
 * do nothing.
 */
package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * No-Op replication service for when session replication is not enabled.
 *
 */
@Immutable
public final class DisabledSessionReplicationService implements SessionReplicationService {

    @Override
    public boolean add(ClientInfo clientInfo) {
        return false;
    }

    @Override
    public void updateSelections(SessionId sessionId, String selector, boolean subscribe) {
        //Do nothing.
    }

    @Override
    public void remove(SessionId sessionId) {
        //Do nothing.
    }

    @Override
    public List<? extends TopicSelectionEvent> getSelectionsFor(SessionId sessionId) {
        // Returns null rather than an empty list, so a caller that iterates the result needs a
        // null check first.
        return null;
    }

    @Override
    public boolean assignToMe(SessionId sessionId) {
        // Always false, so a session is never taken over through this service.
        return false;
    }

    @Override
    public ClientInfo getClientInfo(SessionId sessionId) {
        return null;
    }

    @Override
    public void removeAllSessions(String otherUuid) {
        // Ignore
    }
}
