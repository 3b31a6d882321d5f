package com.dortaria.diffusion.hazelcast.sessionlocks;

import net.jcip.annotations.Immutable;

/**
 * Represents a lock over a cluster member, held by another member for a given
 * purpose.
 *
 */
@Immutable
public final class ClusterLockAllocation {

    /**
     * Equality includes the sequence, so two claims by the same owner on the same server are
     * unequal when their sequences differ.
     */
    private final String uuid;
    private final String owner;
    private final long sequence;

    /**
     * Constructor.
     *
     * @param uuid
     *            the uuid of the server being locked
     * @param owner
     *            in terms of what they are doing with the lock over the server
     * @param sequence
     *            a cluster-wide unique sequence Id for the lock
     *
     */
    public ClusterLockAllocation(String uuid, String owner, long sequence) {
        this.uuid = uuid;
        this.owner = owner;
        this.sequence = sequence;
    }

    /**
     * @return the uuid for the locked server
     */
    public String getServerUuid() {
        return uuid;
    }

    /**
     * @return what the lock is held for, in terms of the actions the lock
     *         owner is performing
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return a cluster-wide unique sequence Id for the lock
     */
    public long getSequence() {
        // This is the value a RemoveSessionLock must carry to release this particular lock.
        return sequence;
    }

    @Override
    public int hashCode() {
        int result = uuid.hashCode();
        result = 31 * result + owner.hashCode();
        result = 31 * result + Long.hashCode(sequence);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ClusterLockAllocation)) {
            return false;
        }

        final ClusterLockAllocation other = (ClusterLockAllocation) o;
        return sequence == other.sequence && owner.equals(other.owner) && uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + ", " + owner + ", " + sequence + "]";
    }
}
