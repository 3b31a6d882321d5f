/*
 * Records the cancellation of a session lock request as an immutable value of lock name and
 * request id. Equality and hashing use both fields. The journal context exposes the fields under
 * the same lock and id keys that SessionLockRequest uses, but without a scope.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable entity that carries information about a cancelled session lock
 * request.
 *
 */
@Immutable
public final class SessionLockRequestCancellation implements Journable {
    /**
     * The lock name must be non-null, because hashCode and equals call methods on it without
     * checking.
     */
    private final String lockName;
    private final long requestId;

    /**
     * Constructor
     * @param lockName
     * @param requestId
     */
    public SessionLockRequestCancellation(String lockName, long requestId) {
        this.lockName = lockName;
        this.requestId = requestId;
    }

    /**
     * @return the lockName
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * @return the requestId
     */
    public long getRequestId() {
        return requestId;
    }

    @Override
    public int hashCode() {
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(requestId);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionLockRequestCancellation)) {
            return false;
        }
        SessionLockRequestCancellation other = (SessionLockRequestCancellation) o;
        // The long id is compared first, so the string equals is only reached when the ids match.
        return requestId == other.requestId && lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        return "SessionLockRequestCancellation[" + lockName + "," + requestId + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The LinkedHashMap keeps lock before id when the context is iterated, and requestId is
        // stored boxed as a Long.
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("lock", lockName);
        result.put("id", requestId);
        return result;
    }
}
