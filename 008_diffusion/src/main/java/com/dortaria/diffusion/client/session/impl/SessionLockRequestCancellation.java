/*
 * Immutable value recording that a client has withdrawn one pending lock request, identified by
 * the lock name together with the request id. Equality and hashing use both fields, so two
 * cancellations match only when the name and the id are both the same. For the journal, the same
 * two values are exposed as a small ordered map.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates a notification from the client that it has stopped
 * requesting the lock it made.
 */
@Immutable
public final class SessionLockRequestCancellation implements Journable {

    private final String lockName;
    private final long requestId;

    public SessionLockRequestCancellation(String lockName, long requestId) {
        this.lockName = lockName;
        this.requestId = requestId;
    }

    public String getLockName() {
        return lockName;
    }

    public long getRequestId() {
        return requestId;
    }

    @Override
    public int hashCode() {
        // The lock name must be non-null here and in equals, since both dereference it and the
        // constructor does not check it.
        return 31 * lockName.hashCode() + Long.hashCode(requestId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof SessionLockRequestCancellation other) {
            return requestId == other.requestId && lockName.equals(other.lockName);
        }
        return false;
    }

    @Override
    public String toString() {
        return "SessionLockRequestCancellation[" + lockName + "," + requestId + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps insertion order, so the journal always shows "lock" before "id"; the
        // initial capacity of 2 matches the two entries.
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("lock", lockName);
        // The long id is autoboxed to a Long value in the map.
        context.put("id", requestId);
        return context;
    }
}
