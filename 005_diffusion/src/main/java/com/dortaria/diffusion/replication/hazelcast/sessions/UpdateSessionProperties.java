/*
 * Hazelcast entry processor that applies a map of session properties to a session's client
 * information. It builds a new ClientInfo from the current one and those properties, sets it on
 * the session data, and writes that data back to the entry, returning false only when no session
 * is stored.
 */
package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry processor for updating session properties.
 */
@Immutable
public final class UpdateSessionProperties
    implements EntryProcessor<SessionToken, SessionData, Boolean> {
    private static final long serialVersionUID = -7329534803363681725L;
    private final Map<String, String> sessionProperties;

    /**
     * Constructor.
     *
     * @param sessionProperties session properties
     */
    public UpdateSessionProperties(
        Map<String, String> sessionProperties) {
        // Wraps the given map in an unmodifiable view, not a copy, so later changes the caller
        // makes to its own map still show through.
        this.sessionProperties =
            Collections.unmodifiableMap(sessionProperties);
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {

        final SessionData sessionData = entry.getValue();

        if (sessionData == null) {
            // Too late!
            return false;
        }

        // The ClientInfo returned by withSessionProperties is what gets stored; the session data
        // keeps only that returned value.
        final ClientInfo updatedClientInfo =
            sessionData.getClientInfo()
                .withSessionProperties(sessionProperties);

        sessionData.setClientInfo(updatedClientInfo);

        // setValue is needed for Hazelcast to persist the session data changed above.
        entry.setValue(sessionData);

        return true;
    }
}
