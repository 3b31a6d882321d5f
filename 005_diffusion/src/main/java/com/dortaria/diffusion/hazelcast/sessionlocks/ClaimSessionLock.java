package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.flakeidgen.FlakeIdGenerator;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clustering.ClusterMember;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Try and claim the right to publish session data for a client.
 *
 */
@ThreadSafe
public final class ClaimSessionLock implements
    EntryProcessor<String, ClusterLockAllocation, Long>,
    HazelcastInstanceAware {

    /**
     * The name of the {@link FlakeIdGenerator} used to generate sequence ids.
     */
    public static final String NEXT_SEQUENCE_GENERATOR = "df.hz.sessionsequences";

    /**
     * uuid and claimer are the only state sent between members and the only state in equals and
     * hashCode. hz and backup belong to one execution on the member that runs the processor.
     */
    private final String uuid;
    private final String claimer;
    private HazelcastInstance hz;
    private EntryProcessor<String, ClusterLockAllocation, Long> backup;

    /**
     * Constructor.
     *
     * @param member
     *            the member whose lock is to be acquired
     * @param claimer
     *            the owner locking the session
     */
    public ClaimSessionLock(ClusterMember member, String claimer) {
        this(member.getUuid(), claimer);
    }

    /**
     * Constructor.
     *
     * @param uuid
     *            of the server for the session to be locked
     * @param claimer
     *            the owner locking the session
     */
    /* package */
    ClaimSessionLock(String uuid, String claimer) {
        this.uuid = uuid;
        this.claimer = claimer;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hz) {
        this.hz = hz;
    }

    /**
     * Hazelcast asks for the backup processor after process has run on the primary, so this
     * returns what the last process call decided. Null means nothing changed and no backup runs.
     */
    @Override
    public EntryProcessor<String, ClusterLockAllocation, Long> getBackupProcessor() {
        return backup;
    }

    @Override
    public Long process(Map.Entry<String, ClusterLockAllocation> entry) {
        final Long sequence;

        // A claim succeeds only when no allocation exists. An existing lock, even one held by the
        // same claimer, is left untouched and the caller gets null.
        if (entry.getValue() == null) {
            sequence = nextSequence();
            final ClusterLockAllocation allocation = new ClusterLockAllocation(uuid, claimer, sequence);
            entry.setValue(allocation);
            // The backup stores this exact allocation instead of rerunning the claim, so backups
            // keep the same sequence rather than drawing a new id.
            backup = new BackupClaimSessionLock(allocation);
        }
        else {
            sequence = null;
            backup = null;
        }

        return sequence;
    }

    private long nextSequence() {
        // hz must have been set before process runs. Flake ids are unique cluster-wide, so no two
        // successful claims share a sequence, which RemoveSessionLock matches on.
        final FlakeIdGenerator ids = hz.getFlakeIdGenerator(NEXT_SEQUENCE_GENERATOR);
        return ids.newId();
    }

    /**
     * @return unique identifier of the server being locked
     */
    /* package */ String getServerUuid() {
        return uuid;
    }

    /**
     * @return claimer of the lock
     */
    /* package */ String getClaimer() {
        return claimer;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode() * 31 + claimer.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ClaimSessionLock)) {
            return false;
        }

        final ClaimSessionLock other = (ClaimSessionLock) o;
        return claimer.equals(other.claimer) && uuid.equals(other.uuid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + ", " + claimer + "]";
    }

    /**
     * The backup operation for {@link ClaimSessionLock}.
     */
    @Immutable
    @SuppressFBWarnings("SE_BAD_FIELD")
    public static final class BackupClaimSessionLock implements EntryProcessor<String, ClusterLockAllocation, Long> {
        private final ClusterLockAllocation lock;

        BackupClaimSessionLock(ClusterLockAllocation lock) {
            this.lock = lock;
        }

        @Override
        public Long process(Map.Entry<String, ClusterLockAllocation> entry) {
            entry.setValue(lock);
            return null;
        }

        /**
         * @return the lock allocation
         */
        /* package */ ClusterLockAllocation getLock() {
            return lock;
        }

        @Override
        public int hashCode() {
            return lock.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof BackupClaimSessionLock)) {
                return false;
            }

            final BackupClaimSessionLock other = (BackupClaimSessionLock) o;
            return lock.equals(other.lock);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + lock + "]";
        }
    }
}
