/*
 * Carries the outcome of a get-session-lock command: either the lock details that were found, or
 * the shared NONE constant, whose details are null. Equality and hashing depend on the details
 * alone.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result object for get-session-lock command.
 */
@Immutable
public final class GetSessionLockResult {

    /**
     * If absent.
     */
    public static final GetSessionLockResult NONE = new GetSessionLockResult(
        null);

    private final ClientControl.SessionLockDetails theLockDetails;

    /**
     * Constructor.
     *
     * @param lockDetails info
     */
    public GetSessionLockResult(ClientControl.SessionLockDetails lockDetails) {
        theLockDetails = lockDetails;
    }

    /**
     * @return information about the lock
     */
    public ClientControl.SessionLockDetails getLockDetails() {
        return theLockDetails;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode maps the null details of NONE to 0 instead of throwing.
        return Objects.hashCode(theLockDetails);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof GetSessionLockResult)) {
            return false;
        }

        final GetSessionLockResult other = (GetSessionLockResult) obj;
        // Objects.equals lets a result with null details, such as NONE, match any other result
        // whose details are also null.
        return Objects.equals(theLockDetails, other.theLockDetails);
    }

    @Override
    public String toString() {
        return "GetSessionLockResult [Details=" + theLockDetails + "]";
    }
}
