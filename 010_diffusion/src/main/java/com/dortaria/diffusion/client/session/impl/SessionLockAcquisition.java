/*
 * Holds the name, sequence number and scope of one lock acquisition as a value that never changes
 * after construction. Equality and hashing both use all three fields. The same three fields are
 * also exposed as an ordered map for journaling.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The information that is journaled to acquire a lock.
 */
@ThreadSafe
public final class SessionLockAcquisition implements Journable {

    private final String lockName;
    private final long sequence;
    private final Session.SessionLockScope scope;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock.
     * @param sequence the sequence number of the lock.
     * @param scope    the session lock scope.
     */
    public SessionLockAcquisition(String lockName, long sequence, Session.SessionLockScope scope) {
        this.lockName = lockName;
        this.sequence = sequence;
        this.scope = scope;
    }

    public String getLockName() {
        return lockName;
    }

    public long getSequence() {
        return sequence;
    }

    public Session.SessionLockScope getScope() {
        return scope;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier 31, in the same order that equals compares
        // them; a null lockName or scope makes this throw NullPointerException.
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(sequence);
        result = 31 * result + scope.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SessionLockAcquisition)) {
            return false;
        }

        SessionLockAcquisition other = (SessionLockAcquisition) o;
        // The long and scope checks run first and the string comparison last; scope is compared
        // with ==.
        return sequence == other.sequence
            && scope == other.scope
            && lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SessionLockAcquisition[");
        b.append(lockName);
        b.append(", ");
        b.append(sequence);
        b.append(", ");
        b.append(scope);
        b.append("]");
        return b.toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps the keys in the order lock, sequence, scope, so journal context
        // lists them the same way each time; sequence is boxed to a Long.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("lock", lockName);
        context.put("sequence", sequence);
        context.put("scope", scope);
        return context;
    }

}
