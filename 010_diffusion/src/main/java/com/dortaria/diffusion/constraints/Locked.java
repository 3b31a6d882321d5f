package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * An update constraint implementation for {@link Session.SessionLock}.
 *
 * The immutability of this class depends on the immutability of the implementation of the
 * {@link Session.SessionLock} used to create this instance.
 */
@Immutable
public final class Locked extends SimpleConstraint {

    private final String lockName;
    private final long sequence;

    Locked(Session.SessionLock lock) {
        // The name and sequence are read from the lock once, when this is constructed.
        this(lock.getName(), lock.getSequence());
    }

    /**
     * Constructor.
     *
     * @param lockName The lock name
     * @param sequence The sequence
     */
    public Locked(String lockName, long sequence) {
        super((byte) 4);
        this.lockName = lockName;
        this.sequence = sequence;
    }

    /**
     * Get the lock name.
     *
     * @return the lock name
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * Get the sequence.
     *
     * @return the sequence
     */
    public long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "Locked[" + lockName + ", " + sequence + "]";
    }

    /**
     * Two instances are equal when both the lock name and the sequence match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Locked locked = (Locked) o;

        // lockName must be non-null here and in hashCode, since both call methods on it.
        return lockName.equals(locked.lockName)
            && sequence == locked.sequence;
    }

    @Override
    public int hashCode() {
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(sequence);
        return result;
    }
}
