/*
 * Stores the server name, session identifier and sequence number that describe a session lock, and
 * returns them through the ClientControl.SessionLockDetails accessors. The session identifier is
 * kept as an InternalSessionId but exposed as a SessionId, which lets the protocol 29 details
 * serialiser cast it back when writing.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the information about a session lock.
 */
@Immutable
public final class SessionLockDetailsImpl
    implements ClientControl.SessionLockDetails {

    private final String theServerName;
    private final InternalSessionId theSessionId;
    private final long theSequence;

    /**
     * Constructor.
     *
     * @param serverName name
     * @param sessionId holder
     * @param sequence number
     */
    public SessionLockDetailsImpl(
        String serverName,
        InternalSessionId sessionId,
        long sequence) {

        theServerName = serverName;
        theSessionId = sessionId;
        theSequence = sequence;
    }

    @Override
    public String serverName() {
        return theServerName;
    }

    @Override
    public SessionId sessionId() {
        return theSessionId;
    }

    @Override
    public long sequence() {
        return theSequence;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the sequence and combines all three fields, matching the three fields
        // that equals compares.
        return Objects.hash(theServerName, theSessionId, theSequence);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Because the class is final, only another SessionLockDetailsImpl can match. Other
        // SessionLockDetails implementations holding identical values are unequal.
        if (!(obj instanceof SessionLockDetailsImpl)) {
            return false;
        }

        final SessionLockDetailsImpl other = (SessionLockDetailsImpl) obj;
        return
            theServerName.equals(other.theServerName) &&
                theSessionId.equals(other.theSessionId) &&
                theSequence == other.theSequence;
    }

    @Override
    public String toString() {
        return "SessionLockDetails [Server=" + theServerName +
            ", SessionId=" + theSessionId + ", Sequence=" + theSequence + "]";
    }
}
