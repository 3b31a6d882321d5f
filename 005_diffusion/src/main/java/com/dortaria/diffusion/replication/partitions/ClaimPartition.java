package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.partition.Partition;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link EntryProcessor} which claims ownership of a partition.
 *
 */
@ThreadSafe
public final class ClaimPartition implements
        EntryProcessor<Integer, PartitionLog, ClaimPartitionResult>,
        HazelcastInstanceAware {
    private static final Logger LOG =
            LoggerFactory.getLogger(ClaimPartition.class);

    /**
     * ClaimPartitionSerialiser writes only memberUUID and lastKnownGeneration. A field added here
     * must be added there too.
     */
    private static final long serialVersionUID = -2434860634854490321L;

    // Non-serialisable dependencies below
    private transient HazelcastInstance hz;

    // Backup processor, created when the partition is claimed
    private transient BackupClaimPartition backupProcessor = null;

    // Required to create new PartitionLogs.
    private final transient PersistenceCompacterFactory compacterFactory;
    /**
     * Transient dependencies arrive through the serialiser's constructor, not the stream.
     */
    private final transient CompactionFailureHandler compactionFailureHandler;

    // State specific to this object instance (is serialised)
    private final String memberUUID;
    private final int lastKnownGeneration;

    /**
     * Constructor.
     *
     * @param memberUUID unique ID that identifies the claiming member
     * @param compacterFactory          the compacter factory
     * @param compactionFailureHandler  compaction failure handler
     * @param lastKnownGeneration the last known generation
     */
    public ClaimPartition(
            String memberUUID,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler,
            int lastKnownGeneration) {

        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;

        this.memberUUID = memberUUID;
        this.lastKnownGeneration = lastKnownGeneration;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        // Hazelcast injects this on the member where process runs, and process dereferences hz
        // without a null check.
        hz = hazelcastInstance;
    }

    @Override
    public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
        final Partition partition =
                hz.getPartitionService().getPartition(entry.getKey());

        // This reads the attribute of the member running the processor, not the one that sent it.
        // A null attribute never matches.
        final String currentOwnerId =
                hz   .getCluster()
                    .getLocalMember()
                    .getAttribute("diffusion.id");

        // memberUUID must be non-null, because equals is called on it.
        if (!memberUUID.equals(currentOwnerId)) {
            // The processor is running on a member other than the one that
            // issued the claim, so the claim is ignored.

            LOG.trace(
                    "Attempt to claim partition {} by non-owner {}, owned by {}",
                    partition,
                    memberUUID,
                    currentOwnerId);

            // A null result means the claim was ignored. backupProcessor stays null, so Hazelcast
            // applies no backup.
            return null;
        }

        final ClaimPartitionResult result =
                claimPartition(
                        entry,
                        compacterFactory,
                        compactionFailureHandler,
                        partition.getPartitionId(),
                        lastKnownGeneration);

        // This is only created after a successful claim, with the same generation, so the backup
        // copy advances its log the same way.
        backupProcessor = new BackupClaimPartition(
                compacterFactory,
                compactionFailureHandler,
                lastKnownGeneration);

        return result;
    }

    /**
     * This returns null until process has made a claim.
     */
    @Override
    public BackupClaimPartition getBackupProcessor() {
        return backupProcessor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only memberUUID. Two claims by one member with different
        // generations are equal.
        if (o == this) {
            return true;
        }
        if (o instanceof ClaimPartition) {
            return memberUUID.equals(((ClaimPartition)o).memberUUID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberUUID.hashCode();
    }

    /**
     * The primary and the backup both go through this method, so both copies get the same change.
     */
    private static ClaimPartitionResult claimPartition(
            Map.Entry<Integer, PartitionLog> entry,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler,
            int partitionId,
            int lastKnownGeneration) {

        PartitionLog log = entry.getValue();
        // The first claim of a partition starts a new log.
        if (log == null) {
            // No log exists yet for this partition
            log = new PartitionLog(
                    partitionId,
                    compacterFactory,
                    compactionFailureHandler);
        }

        // This mutates the log in place. The setValue below is what stores it.
        final ClaimPartitionResult result =
                log.newGeneration(lastKnownGeneration);

        // We must set a new value to update the map's backup copy
        entry.setValue(log);

        LOG.trace("claimPartition {}", entry);

        return result;
    }

    /* package */ String getMemberUUID() {
        return memberUUID;
    }

    /* package */ int getLastKnownGeneration() {
        return lastKnownGeneration;
    }

    /**
     * An {@link EntryProcessor} which applies a partition claim to the backup
     * copy of the partition log.
     *
     */
    @ThreadSafe
    public static final class BackupClaimPartition implements
            EntryProcessor<Integer, PartitionLog, ClaimPartitionResult>,
            HazelcastInstanceAware {

        private static final long serialVersionUID = -5322105664294783009L;

        private transient HazelcastInstance hz;

        // Required to create new PartitionLogs.
        private final transient PersistenceCompacterFactory compacterFactory;
        private final transient CompactionFailureHandler compactionFailureHandler;

        private final int lastKnownGeneration;

        /**
         * Constructor.
         *
         * @param compacterFactory          the compacter factory
         * @param compactionFailureHandler  compaction failure handler
         * @param lastKnownGeneration the last known generation
         */
        /* package */ BackupClaimPartition(
                PersistenceCompacterFactory compacterFactory,
                CompactionFailureHandler compactionFailureHandler,
                int lastKnownGeneration) {

            this.compacterFactory = compacterFactory;
            this.compactionFailureHandler = compactionFailureHandler;

            this.lastKnownGeneration = lastKnownGeneration;
        }

        @Override
        public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
            // The backup copy is updated without the owner check the primary makes.
            final Partition partition =
                    hz.getPartitionService().getPartition(entry.getKey());

            // Apply the claim to the backup entry
            claimPartition(
                    entry,
                    compacterFactory,
                    compactionFailureHandler,
                    partition.getPartitionId(),
                    lastKnownGeneration);

            // The backup result is not needed.
            return null;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }

        @Override
        public boolean equals(Object o) {
            // Every backup instance is equal to every other, whatever its generation. This matches
            // the constant hashCode.
            return o instanceof BackupClaimPartition;
        }

        @Override
        public int hashCode() {
            return BackupClaimPartition.class.hashCode();
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
            hz = hazelcastInstance;
        }

        /* package */ int getLastKnownGeneration() {
            return lastKnownGeneration;
        }
    }
}
