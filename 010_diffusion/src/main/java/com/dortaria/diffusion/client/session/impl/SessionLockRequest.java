/*
 * Holds one request for a named session lock as an immutable value made of a lock name, a request
 * id and a scope. All three are set once in the constructor and only read afterwards. Equality and
 * hashing cover all three fields, so requests can serve as map keys or set members. The same
 * fields are also exposed as an ordered map for journal entries.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable entity that carries a session lock request.
 *
 */
@Immutable
public final class SessionLockRequest implements Journable {
    /**
     * The lock name must be non-null, because hashCode and equals call methods on it without a
     * check.
     */
    private final String lockName;
    private final long requestId;
    private final Session.SessionLockScope scope;

    /**
     * Constructor
     * @param lockName
     * @param requestId
     * @param scope
     */
    public SessionLockRequest(String lockName, long requestId, Session.SessionLockScope scope) {
        this.lockName = lockName;
        this.requestId = requestId;
        this.scope = scope;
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

    /**
     * @return the scope
     */
    public Session.SessionLockScope getScope() {
        return scope;
    }
    
    /**
     * Combines the three field hashes with the multiply-by-31 scheme, taking the fields in the
     * same order that equals compares them, so equal requests hash alike.
     */
    @Override
    public int hashCode() {
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(requestId);
        result = 31 * result + scope.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionLockRequest)) {
            return false;
        }
        SessionLockRequest other = (SessionLockRequest) o;
        // Scope is compared by reference, and the long id is compared first, so the string
        // comparison only runs once id and scope already match.
        return requestId == other.requestId && scope == other.scope && lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        return "SessionLockRequest[" + lockName + "," + requestId + ", " + scope + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> result = new LinkedHashMap<>(3);
        result.put("lock", lockName);
        result.put("id", requestId);
        // The LinkedHashMap keeps the keys lock, id and scope in insertion order, and requestId
        // goes in boxed as a Long.
        result.put("scope", scope);
        return result;
    }
}
