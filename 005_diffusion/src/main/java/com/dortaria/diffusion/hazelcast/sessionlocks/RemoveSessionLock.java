/*
 * Releases a session lock entry only when the stored allocation still carries the sequence this
 * remover was built with. A lock that was freed and claimed again under a new sequence is left
 * alone. The Boolean result tells the caller whether the entry was cleared.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Remove a client session lock for a {@link ClaimSessionLock}.
 *
 */
@ThreadSafe
public final class RemoveSessionLock implements EntryProcessor<String, ClusterLockAllocation, Boolean> {

    private final long sequence;

    /**
     * Constructor.
     *
     * @param sequence
     *            for acquired lock
     */
    public RemoveSessionLock(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public Boolean process(Map.Entry<String, ClusterLockAllocation> entry) {
        final ClusterLockAllocation value = entry.getValue();

        // For example, an entry holding sequence 42 is cleared by a remover built with 42, which
        // returns TRUE. A remover built with 41, or an empty entry, leaves it and returns FALSE.
        if (value != null && value.getSequence() == sequence) {
            // Setting the value to null clears the entry. A later ClaimSessionLock can then claim
            // it, since that claim succeeds only when the value is null.
            entry.setValue(null);
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * @return the id of the lock
     */
    /* package */ long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the sequence, matching the one field the processor holds.
        return Long.hashCode(sequence);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof RemoveSessionLock)) {
            return false;
        }

        final RemoveSessionLock other = (RemoveSessionLock) o;
        return sequence == other.sequence;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sequence + "]";
    }
}
