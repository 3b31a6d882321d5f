/*
 * Holds the get-session-locks command result as a map from a string key to lock details, and
 * exposes it only through a read-only view. Equality and hashing defer to the map, so two results
 * with the same entries match whatever map implementation each one wraps.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Result object for get-session-locks command.
 */
@Immutable
public final class GetSessionLocksResult {

    private final Map<String, ClientControl.SessionLockDetails> theDetails;

    /**
     * Constructor.
     *
     * @param details details.
     */
    public GetSessionLocksResult(
        Map<String, ClientControl.SessionLockDetails> details) {
        // This wraps the map rather than copying it, so later changes to the caller's map show
        // through this view, and a null map throws NullPointerException.
        theDetails = Collections.unmodifiableMap(details);
    }

    /**
     * @return information about all the locks.
     */
    public Map<String, ClientControl.SessionLockDetails> getDetails() {
        return theDetails;
    }

    @Override
    public int hashCode() {
        return theDetails.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof GetSessionLocksResult)) {
            return false;
        }

        final GetSessionLocksResult other = (GetSessionLocksResult) obj;
        return theDetails.equals(other.theDetails);
    }

    @Override
    public String toString() {
        return "GetSessionLocksResult [Details=" + theDetails + "]";
    }
}
