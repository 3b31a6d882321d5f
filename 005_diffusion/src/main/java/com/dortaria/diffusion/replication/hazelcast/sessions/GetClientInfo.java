/*
 * Read-only Hazelcast entry processor that returns the client information held in one session's
 * data, or null when the entry holds no session.
 */
package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry processor to obtain client information
 */
@Immutable
public final class GetClientInfo
        implements EntryProcessor<SessionToken, SessionData, ClientInfo>,
                ReadOnly {

    private static final long serialVersionUID = 6432381053875830228L;

    /**
     * Constructor.
     */
    public GetClientInfo() {
    }

    @Override
    public ClientInfo process(
            Map.Entry<SessionToken, SessionData> entry) {

        final SessionData sessionData = entry.getValue();

        // Null here lets a caller tell a missing session apart from one that has client
        // information.
        if (sessionData == null) {
            return null;
        }

        return sessionData.getClientInfo();
    }

    /**
     * Together with the ReadOnly marker, returning null means Hazelcast runs no backup processor
     * for this read.
     */
    @Override
    public EntryProcessor<SessionToken, SessionData, ClientInfo> getBackupProcessor() {
        return null; // it's read-only
    }
}
