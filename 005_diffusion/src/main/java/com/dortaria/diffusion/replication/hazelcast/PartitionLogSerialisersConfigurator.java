/*
 * Builds the serialisers for persistence records and stored objects once, shares them among the
 * serialisers of the types that carry them, and registers each type in the Hazelcast configuration
 * under a fixed type id. configureNode must be applied to the Config before a Hazelcast instance
 * is built from it, since Hazelcast reads the registrations at that point. Ids 8 to 23 and 26 and
 * 27 are used here. SessionReplicationSerialisersConfigurator takes 1 to 7, 24, 25 and 28 to 32.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.SerializerConfig;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.AppendResultHazelcastSerialiser;
import com.dortaria.diffusion.replication.hazelcast.serialisers.HazelcastSerialiserAdapter;
import com.dortaria.diffusion.replication.hazelcast.serialisers.PasswordHashSerialiser;
import com.dortaria.diffusion.replication.partitions.BackupClaimPartitionSerialiser;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResultSerialiser;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionSerialiser;
import com.dortaria.diffusion.replication.topic.log.AddSerialised;
import com.dortaria.diffusion.replication.topic.log.AddSerialisedSerialiser;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.AppendRecordSerialiser;
import com.dortaria.diffusion.replication.topic.log.AppendRecords;
import com.dortaria.diffusion.replication.topic.log.AppendRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryCompleteSerialiser;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogSerialiser;
import com.dortaria.diffusion.replication.topic.log.PersistenceRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessor;
import com.dortaria.diffusion.replication.topic.log.RangeQueryProcessorSerialiser;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialised;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialisedSerialiser;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjects;
import com.dortaria.diffusion.replication.topic.log.SerialisedObjectsSerialiser;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedPartitionRecords;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedPartitionRecordsSerialiser;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedSerialisedObjects;
import com.dortaria.diffusion.replication.topic.log.TryGetOwnedSerialisedObjectsSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGenerationSerialiser;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.timeseries.query.RangeQueryParametersSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Registers the serialisers of what the cluster peer layer keeps in the
 * cluster: the partition logs and the operations on them with their results,
 * the partition generations that members claim, and the password hashes of
 * the credentials that peers present. The type ids follow those of
 * {@link SessionReplicationSerialisersConfigurator} and must be the same on
 * every member.
 */
@Immutable
public final class PartitionLogSerialisersConfigurator implements HazelcastConfigurator {

    /**
     * These two are passed to the serialisers of the partition logs and of both the primary and
     * backup partition claims.
     */
    private final PersistenceCompacterFactory compacterFactory;
    private final CompactionFailureHandler compactionFailureHandler;
    /**
     * Used with the protocol 14 specification serialiser to write and read the topic
     * specifications held in persistence records.
     */
    private final InternalTopicSpecificationFactory specificationFactory;
    /**
     * Needed to read and write password hashes, which are registered under id 23.
     */
    private final PasswordSchemes passwordSchemes;
    /**
     * Used only by the range query result serialiser, to write and read the values a query
     * returns.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param compacterFactory compacts the partition logs read and claimed
     * @param compactionFailureHandler handles a failed compaction
     * @param specificationFactory the topic specifications of the logged topics
     * @param passwordSchemes the schemes of the password hashes
     * @param dataTypes the value data types of the range query results
     */
    public PartitionLogSerialisersConfigurator(
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler,
        InternalTopicSpecificationFactory specificationFactory,
        PasswordSchemes passwordSchemes,
        DataTypes dataTypes) {
        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
        this.specificationFactory = specificationFactory;
        this.passwordSchemes = passwordSchemes;
        this.dataTypes = dataTypes;
    }

    @Override
    public void configureNode(Config config) {
        // One record serialiser is built per call and shared by every type that carries
        // persistence records: the logs, single and batched appends, and record lists. A record is
        // therefore written the same way in each of them.
        final PersistenceRecordSerialiser records =
            new PersistenceRecordSerialiser(new Protocol14TopicSpecificationSerialiser(), specificationFactory);
        // The key serialiser is used on its own for removals and inside the object serialiser for
        // additions, logs and object lists, so a key has one form throughout.
        final SerialisedKeySerialiser keys = new SerialisedKeySerialiser();
        final SerialisedObjectSerialiser objects = new SerialisedObjectSerialiser(keys);

        // Id 8 follows 7, the last id that SessionReplicationSerialisersConfigurator uses before
        // its later range.
        add(config, 8, PartitionLog.class,
            new PartitionLogSerialiser(records, compacterFactory, compactionFailureHandler, objects));
        add(config, 9, ClaimPartition.class, new ClaimPartitionSerialiser(compacterFactory, compactionFailureHandler));
        // The backup copy of a claim has its own class, serialiser and id (10), separate from the
        // primary claim's id 9.
        add(config, 10, ClaimPartition.BackupClaimPartition.class,
            new BackupClaimPartitionSerialiser(compacterFactory, compactionFailureHandler));
        add(config, 11, ClaimPartitionResult.class, new ClaimPartitionResultSerialiser());
        // The append result serialiser takes its type id itself rather than going through add. It
        // is registered directly, and the 12 given here fills the gap between 11 and 13.
        config.getSerializationConfig().addSerializerConfig(
            new SerializerConfig()
                .setTypeClass(PartitionLog.AppendResult.class)
                .setImplementation(new AppendResultHazelcastSerialiser(12)));
        add(config, 13, AppendRecord.class, new AppendRecordSerialiser(records));
        add(config, 14, AppendRecords.class, new AppendRecordsSerialiser(records));
        add(config, 15, AddSerialised.class, new AddSerialisedSerialiser(objects));
        add(config, 16, RemoveSerialised.class, new RemoveSerialisedSerialiser(keys));
        add(config, 17, MarkPartitionFileRecoveryComplete.class, new MarkPartitionFileRecoveryCompleteSerialiser());
        add(config, 18, TryGetOwnedPartitionRecords.class, new TryGetOwnedPartitionRecordsSerialiser());
        add(config, 19, TryGetOwnedSerialisedObjects.class, new TryGetOwnedSerialisedObjectsSerialiser());
        add(config, 20, PersistenceRecords.class, new PersistenceRecordsSerialiser(records));
        add(config, 21, SerialisedObjects.class, new SerialisedObjectsSerialiser(objects));
        add(config, 22, PartitionGeneration.class, new PartitionGenerationSerialiser());
        add(config, 23, PasswordHash.class, new PasswordHashSerialiser(passwordSchemes));
        // Ids 24 and 25 are skipped because SessionReplicationSerialisersConfigurator registers
        // its path handler types under them.
        add(config, 26, RangeQueryProcessor.class, new RangeQueryProcessorSerialiser(new RangeQueryParametersSerialiser()));
        // The result serialiser needs the data types to write and read the values in a range query
        // result.
        add(config, 27, RangeQueryResult.class, new RangeQueryResultSerialiser(dataTypes));
    }

    /**
     * Wraps the serialiser in an adapter that reports typeId to Hazelcast. Hazelcast refuses a
     * second serialiser for a type id already taken, so an id reused here or in the other
     * configurator fails when the instance is built.
     */
    private static <T> void add(Config config, int typeId, Class<T> type, Serialiser<T> serialiser) {
        config.getSerializationConfig().addSerializerConfig(
            new SerializerConfig()
                .setTypeClass(type)
                .setImplementation(new HazelcastSerialiserAdapter<>(typeId, serialiser)));
    }
}
