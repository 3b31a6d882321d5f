package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * INTERNAL API: State object to hold information about a cluster partition's
 * current log.
 * <p>
 * The log is compacted before being stored in the log as required.
 * <p>
 * This entry is updated over the course of the replication of the partition.
 * <p>
 * When a node newly takes ownership of a partition, the {@code generation} for
 * the partition is increased.
 * <p>
 * Instances do not perform validation so thread safety is not required.
 *
 */
@NotThreadSafe
public final class PartitionLog {
    /**
     * The log compacter that is used to compact the logs.
     */
    private final transient PersistenceCompacter compacter;
    /**
     * The compaction failure handler.
     */
    private final transient CompactionFailureHandler compactionFailureHandler;
    /**
     * The ID of the partition that is managed by this partition log.
     */
    private final int partitionId;

    /**
     * The most recent generation for the partition. <strong>A valid partition
     * log has a generation greater or equal to zero.</strong>
     */
    private int generation;

    /**
     * The most recent update for the partition. The update is incremented every
     * time the log is successfully updated.
     */
    private int update;

    /**
     * True when the partition log is being merged.
     */
    private transient boolean merging;

    /**
     * {@code true} when the partition log has recovered the partition contents
     * from its member nodes.
     */
    private boolean fileRecoveryComplete;

    /**
     * The serialised objects that match the partition.
     */
    private final SerialisedObjectContainer serialisedObjects;

    /**
     * Constructor.
     *
     * @param partitionId the ID of the partition that is managed by this
     *            partition log
     * @param compacterFactory the factory to create the compacter
     * @param compactionFailureHandler the compaction failure handler
     */
    public PartitionLog(
            int partitionId,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {
        // The log starts at generation -1, which no valid expected generation matches. Every
        // update returns NOT_OWNER until newGeneration sets a generation of zero or more.
        this(partitionId, -1, compacterFactory, compactionFailureHandler);
    }

    /**
     * Constructor.
     *
     * @param partitionId the ID of the partition that is managed by this
     *            partition log
     * @param generation see {@link #generation}
     * @param compacterFactory the factory to create the compacter
     * @param compactionFailureHandler the compaction failure handler
     */
    PartitionLog(
            int partitionId,
            int generation,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {
        // The log starts with no records, update 0, and file recovery not yet complete.
        this(partitionId, generation, 0, false, Collections.emptyList(), compacterFactory, compactionFailureHandler);
    }

    /**
     * Constructor.
     *
     * @param partitionId the ID of the partition that is managed by this
     *            partition log
     * @param generation see {@link #generation}
     * @param update see {@link #update}
     * @param fileRecoveryComplete see {@link #fileRecoveryComplete}
     * @param initialRecords the initial list of records for the partition's
     *            topics
     * @param serialisedObjects the serialised objects that match the partition
     * @param compacterFactory the factory to create the compacter
     * @param compactionFailureHandler the compaction failure handler
     */
    PartitionLog(
            int partitionId,
            int generation,
            int update,
            boolean fileRecoveryComplete,
            List<PersistenceRecord> initialRecords,
            Collection<SerialisedObject> serialisedObjects,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {
        this(
                partitionId,
                generation,
                update,
                fileRecoveryComplete,
                serialisedObjects,
                compacterFactory,
                compactionFailureHandler);
        // A load failure does not abort construction. The handler receives the initial records for
        // its dump, and the constructor then completes.
        try {
            compacter.load(new InMemoryPersistenceIterator(initialRecords));
        } catch (PersistenceException | RuntimeException ex) {
            final I18nLogger.Translation message =
                    I18nUtils.formatMessage("CLUSTERING_FAILED_TO_LOAD_PARTITION_LOG");
            compactionFailureHandler.handleFailure(
                    partitionId,
                    initialRecords,
                    ex,
                    message);
        }
    }

    /**
     * Constructor.
     *
     * @param partitionId see {@link #partitionId}
     * @param generation see {@link #generation}
     * @param update see {@link #update}
     * @param fileRecoveryComplete see {@link #fileRecoveryComplete}
     * @param serialisedObjects the serialised objects that match the partition
     * @param compacterFactory the factory to create the compacter
     * @param compactionFailureHandler the compaction failure handler
     */
    private PartitionLog(
        int partitionId,
        int generation,
        int update,
        boolean fileRecoveryComplete,
        Collection<SerialisedObject> serialisedObjects,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {

        this.generation = generation;
        this.update = update;
        this.fileRecoveryComplete = fileRecoveryComplete;
        // Each log gets its own compacter. Records are held only in the compacter, not in a field
        // of this class.
        this.compacter = compacterFactory.newCompacter();
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionId = partitionId;
        this.serialisedObjects = new SerialisedObjectContainer(serialisedObjects);
    }

    /**
     * Append a new record to the log.
     * <p>
     * The update is updated according to the return value.
     *
     * @param expectedGeneration the expected generation for the partition log
     * @param expectedUpdate the expected update for the current generation
     * @param record the record
     * @return result of the log append attempt
     */
    public AppendResult append(int expectedGeneration, int expectedUpdate, PersistenceRecord record) {
        // A single record counts as one update.
        return update(expectedGeneration, expectedUpdate, () -> appendRecord(record));
    }

    /**
     * Append a new set of records to the log.
     *
     * @param expectedGeneration the expected generation for the partition log
     * @param expectedUpdate the expected update for the current generation
     * @param record0 the first record
     * @param record1 the second record
     * @return result of the log append attempt
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        PersistenceRecord record0,
        PersistenceRecord record1) {

        // Both records count as one update. The counter advances once, and the records pass
        // through the compacter in order.
        return update(expectedGeneration, expectedUpdate, () -> {
            appendRecord(record0);
            appendRecord(record1);
        });
    }

    /**
     * Append a new set of records to the log.
     *
     * @param expectedGeneration the expected generation for the partition log
     * @param expectedUpdate the expected update for the current generation
     * @param newRecords the new records
     * @return result of the log append attempt
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        Collection<PersistenceRecord> newRecords) {

        // The whole collection is one update. An empty collection still advances the counter and
        // returns SUCCESS.
        return update(expectedGeneration, expectedUpdate, () -> newRecords.forEach(this::appendRecord));
    }

    /**
     * Appends a persistence record to the compacter. If a failure occurs whilst
     * appending the record to the compacter then an invalid partition log is
     * written out to file and the server is shutdown.
     */
    private void appendRecord(PersistenceRecord record) {
        // Compaction errors are not rethrown. The handler receives the records compacted so far,
        // and the caller carries on.
        try {
            compacter.compact(record);
        } catch (PersistenceException | RuntimeException ex) {
            final I18nLogger.Translation message =
                    I18nUtils.formatMessage("CLUSTERING_FAILED_TO_COMPACT_PARTITION_LOG");
            compactionFailureHandler.handleFailure(
                    partitionId,
                    compacter.compactedRecords(),
                    ex,
                    message);
        }
    }

    /**
     * Mark the partition log file recovery as complete.
     *
     * @param expectedGeneration the expected generation for the partition log
     * @param expectedUpdate the expected update for the current generation
     * @return result of the log append attempt
     */
    public AppendResult markFileRecoveryComplete(int expectedGeneration, int expectedUpdate) {
        // Once set, the flag stays true. newGeneration does not reset it.
        return update(expectedGeneration, expectedUpdate, () -> fileRecoveryComplete = true);
    }

    /**
     * Update the partition log when the expected generation and update match
     * the current values.
     *
     * @param expectedGeneration new expected generation
     * @param expectedUpdate new expected update
     * @param action the action to perform
     * @return result of the update attempt
     */
    private AppendResult update(int expectedGeneration, int expectedUpdate, Runnable action) {
        // The generation is checked first, so a stale owner gets NOT_OWNER even when its update
        // happens to match.
        if (expectedGeneration != generation) {
            return AppendResult.NOT_OWNER;
        }

        // The owner matches but the update does not, so the caller's view of the update is stale.
        if (expectedUpdate != update) {
            return AppendResult.UPDATE_CAS_FAILURE;
        }

        // The counter advances before the action runs, and appendRecord handles compaction errors
        // itself. A failed compaction therefore still returns SUCCESS and counts as an update.
        // Example: expected 4 and current 4 leaves update at 5, so the next write must expect 5.
        update++;
        action.run();

        return AppendResult.SUCCESS;
    }

    /**
     * @return the current partition log records.
     */
    public List<PersistenceRecord> getRecords() {
        // These are the compacted records, not every record ever appended.
        return compacter.compactedRecords();
    }

    /**
     * Add a serialised object to the log.
     *
     * @param expectedGeneration the expected generation
     * @param expectedUpdate the expected update
     * @param object the serialised object
     * @return result of the log append attempt
     */
    public AppendResult addSerialisedObject(
            int expectedGeneration,
            int expectedUpdate,
            SerialisedObject object) {

        // Adding an object counts as an update, just like an append.
        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.add(object));
    }

    /**
     * Removes a serialised object from the log.
     *
     * @param expectedGeneration the expected generation
     * @param expectedUpdate the expected update
     * @param key the serialised object key
     * @return result of the log append attempt
     */
    public AppendResult removeSerialisedObject(
            int expectedGeneration,
            int expectedUpdate,
            SerialisedKey key) {

        // The counter advances whether or not the key is present in the container.
        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.remove(key));
    }

    /**
     * @return the serialised objects
     */
    public SerialisedObjects getSerialisedObjects() {
        // Each call returns a new wrapper over the container's current objects.
        return new SerialisedObjects(serialisedObjects.getAll());
    }

    /**
     * Called when a node newly takes ownership of a partition.
     *
     * @param lastKnownGeneration last partition generation known to the server
     *            that is getting replication
     */
    public ClaimPartitionResult newGeneration(int lastKnownGeneration) {
        // The new generation is greater than both the stored one and the caller's last known one.
        // Example: stored 3 with last known 5 gives 6, and a fresh log at -1 with last known -1
        // gives 0. Processors built for an older generation then get NOT_OWNER.
        generation = Math.max(lastKnownGeneration, generation) + 1;
        // The update count restarts at 0, so the new owner's first write must expect 0.
        update = 0;
        // Any merge in progress is cleared. fileRecoveryComplete is kept and reported to the
        // claimant.
        merging = false;

        return new ClaimPartitionResult(generation, fileRecoveryComplete);
    }

    /**
     * @return the generation.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return the update.
     */
    public int getUpdate() {
        return update;
    }

    /**
     * @return the partition ID.
     */
    int getPartitionId() {
        return partitionId;
    }

    /**
     * @return {@code true} when the partitions file recovery is complete,
     *         otherwise {@code false}.
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    /**
     * Query for a range of records.
     *
     * @param path the path the range query is registered on which defines the
     *            set of records that should be used
     * @param query the range query parameters
     *
     * @return the range query result containing an iterator over the records in
     *         the range.
     */
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters query) {
        return compacter.rangeQuery(path, query);
    }

    /**
     * Set this partition log to being merged with another partition log due to
     * a cluster split brain fault.
     */
    public void setMerging() {
        // Only newGeneration clears this flag.
        merging = true;
    }

    /**
     * @return {@code true} if this partition log is being merged with another
     *         cluster node, otherwise {@code false}.
     */
    public boolean isMerging() {
        return merging;
    }

    /**
     * This uses the same fields as equals, including the compacted records and the merging flag.
     */
    @Override
    public int hashCode() {
        // @formatter:off
        int result = generation;
        result = 31 * result + partitionId;
        result = 31 * result + update;
        result = 31 * result + getRecords().hashCode();
        result = 31 * result + serialisedObjects.hashCode();
        result = 31 * result + Boolean.hashCode(fileRecoveryComplete);
        result = 31 * result + Boolean.hashCode(merging);
        return result;
        // @formatter:on
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // An instanceof check is enough here because the class is final.
        if (!(o instanceof PartitionLog)) {
            return false;
        }

        PartitionLog other = (PartitionLog) o;
        // @formatter:off
        return partitionId == other.partitionId
            && generation == other.generation
            && update == other.update
            && fileRecoveryComplete == other.fileRecoveryComplete
            && merging == other.merging
            && serialisedObjects.equals(other.serialisedObjects)
            && getRecords().equals(other.getRecords());
        // @formatter:on
    }

    /**
     * Records are left out of the output. Only the serialised object count is shown.
     */
    @Override
    public String toString() {
        // @formatter:off
        return "PartitionLog" +
            " partitionId=" + partitionId +
            " generation=" + generation +
            " update=" + update +
            " fileRecoveryComplete=" + fileRecoveryComplete +
            " serialised object count=" + serialisedObjects.size() +
            " merging=" + merging;
        // @formatter:on
    }

    /**
     * Result of an attempt to modify the persistence records in a partition
     * log.
     */
    public enum AppendResult {

        /**
         * The operation succeeded.
         */
        SUCCESS,

        /**
         * The expected generation did not match.
         */
        NOT_OWNER,

        /**
         * The expected update did not match.
         */
        UPDATE_CAS_FAILURE
    }
}
