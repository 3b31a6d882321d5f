package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry processor that stores the data of a session in the cluster's
 * session map, replacing any data stored for it before.
 */
@Immutable
public final class ReplicateSession
    implements EntryProcessor<SessionToken, SessionData, Void> {
    private static final long serialVersionUID = 4529931375405738237L;
    private final SessionData sessionData;

    /**
     * Constructor.
     *
     * @param sessionData the session data to store
     */
    public ReplicateSession(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    /**
     * @return the session data to store
     */
    public SessionData getSessionData() {
        return sessionData;
    }

    @Override
    public Void process(Map.Entry<SessionToken, SessionData> entry) {
        entry.setValue(sessionData);
        return null;
    }
}
