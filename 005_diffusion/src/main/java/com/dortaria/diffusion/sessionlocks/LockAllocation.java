/*
 * Holds an immutable pair of a locking session's identifier string and the sequence number of one
 * acquisition. Equality and hashing use both values, so allocations for the same session with
 * different sequences are distinct.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;

import net.jcip.annotations.Immutable;

/**
 * Lock acquisition details for a session.
 *
 */
@Immutable
public final class LockAllocation implements SessionLockBean {
    private final String session;
    private final long sequence;

    /**
     * Constructor.
     * @param session SessionId or MasterSessionID of locking session
     * @param sequence the lock acquisition sequence number
     */
    public LockAllocation(String session, long sequence) {
        this.session = session;
        this.sequence = sequence;
    }

    @Override
    public String getSession() {
        return session;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {
        // For example, sequence 2 hashes to 2 * 31 + session.hashCode(). session must be non-null
        // here and in equals.
        return Long.hashCode(sequence) * 31 + session.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        } else if (!(o instanceof LockAllocation)) {
            return false;
        }

        LockAllocation other = (LockAllocation) o;
        // The primitive sequence is compared first, so the string comparison only runs when the
        // sequences match.
        return other.sequence == sequence && other.session.equals(session);
    }

    @Override
    public String toString() {
        // For example, this produces LockAllocation[s1, 7].
        return getClass().getSimpleName() + "[" + session + ", " + sequence + "]";
    }
}
