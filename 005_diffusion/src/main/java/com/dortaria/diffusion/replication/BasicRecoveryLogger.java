/*
 * Records additions and removals of serialised objects as entries in the partition 0 log, so that
 * other members can rebuild them. Each call runs an append inside PartitionOwners.update for
 * partition 0. The lambda receives two values, g and u, and stores them in the AddSerialised or
 * RemoveSerialised entry. Every Hazelcast failure during the append is logged and turned into
 * NOT_OWNER, so a caller sees one failure outcome: a NotPartitionOwnerException whenever the final
 * result is not SUCCESS.
 */
package com.dortaria.diffusion.replication;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.spi.exception.PartitionMigratingException;
import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AddSerialised;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.RemoveSerialised;

import org.slf4j.Logger;

/**
 * Log operations for recovery functions.
 */
public class BasicRecoveryLogger
        extends FileRecoveryLogger
        implements SerialisedObjectReplicationLogger {

    private static final Logger LOG = I18nLogger.getLogger(BasicRecoveryLogger.class);

    private final PartitionOwners partitionOwners;
    private final PartitionLogOperations partitionLogOperations;

    /**
     * Constructor.
     *
     * @param partitionOwners        local partition owners
     * @param partitionLogOperations the partition log operations
     * @param fileLogger             the file logger
     */
    public BasicRecoveryLogger(
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations,
            FileLogger fileLogger) {
        super(fileLogger);
        this.partitionOwners = partitionOwners;
        this.partitionLogOperations = partitionLogOperations;
    }

    /**
     * @return the partitionOwners
     */
    protected final PartitionOwners getPartitionOwners() {
        return partitionOwners;
    }

    /**
     * @return the partitionLogOperations
     */
    protected final PartitionLogOperations getPartitionLogOperations() {
        return partitionLogOperations;
    }

    @Override
    public final void logSerialisedObject(SerialisedObject object) throws NotPartitionOwnerException {
        // Both update and append use partition index 0, so the ownership scope and the log written
        // are for the same partition. The result is held as Object and later compared by identity
        // with SUCCESS.
        Object r = partitionOwners.update(0, (g, u) -> {
            try {
                // The entry carries g and u exactly as update supplied them, together with the
                // full serialised object.
                return partitionLogOperations.append(0, new AddSerialised(g, u, object));
            }
            catch (HazelcastInstanceNotActiveException e) {
                // A shutdown is an expected condition, so it is logged only at debug and reported
                // as NOT_OWNER instead of propagating out of the update call.
                LOG.debug("Failed to log object because the local server is shutting down"); //NON-NLS

                return PartitionLog.AppendResult.NOT_OWNER;
            }
            catch (PartitionMigratingException e) {
                // A migration means ownership of partition 0 is moving. It is logged at info with
                // the object and the partition number, then reported as NOT_OWNER.
                LOG.info("CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG", object, 0); //NON-NLS
                return PartitionLog.AppendResult.NOT_OWNER;
            }
            catch (HazelcastException e) {
                // This is the broadest Hazelcast catch, placed after the narrower ones so they
                // match first. It logs a warning with the object, the partition and the exception,
                // and still yields NOT_OWNER.
                LOG.warn(
                        "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG",  //NON-NLS
                        new Object[] {object, 0, e});

                return PartitionLog.AppendResult.NOT_OWNER;
            }
        }, false);

        // Any result other than SUCCESS becomes the exception, including NOT_OWNER from the
        // handlers above. For example, a migration during the append reaches the caller as
        // NotPartitionOwnerException, not as a Hazelcast exception.
        if (PartitionLog.AppendResult.SUCCESS != r) {
            throw new NotPartitionOwnerException("Couldn't log serialised object");
        }
    }

    @Override
    public final void removeSerialisedObject(SerialisedKey key) throws NotPartitionOwnerException {

        // Mirrors logSerialisedObject, but the appended RemoveSerialised entry holds only the key,
        // not an object body.
        Object r = partitionOwners.update(0, (g, u) -> {
            try {
                return partitionLogOperations.append(0, new RemoveSerialised(g, u, key));
            }
            catch (HazelcastInstanceNotActiveException e) {
                LOG.debug("Failed to log removal of serialised object because the local server is shutting down"); //NON-NLS

                return PartitionLog.AppendResult.NOT_OWNER;
            }
            catch (PartitionMigratingException e) {
                // Uses the second message key. Its first argument, "Removal", names the operation,
                // followed by the key and the partition.
                LOG.info(
                        "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2",  //NON-NLS
                        new Object[] {"Removal", key, 0}); //NON-NLS
                return PartitionLog.AppendResult.NOT_OWNER;
            }
            catch (HazelcastException e) {
                LOG.warn(
                        "CLUSTERING_FAILED_TO_APPEND_TO_PARTITION_LOG2",  //NON-NLS
                        new Object[] {"Removal", key, 0, e}); //NON-NLS

                return PartitionLog.AppendResult.NOT_OWNER;
            }
        }, false);
        // The same rule applies as for additions: anything but SUCCESS, including a swallowed
        // Hazelcast failure, is reported as NotPartitionOwnerException.
        if (PartitionLog.AppendResult.SUCCESS !=  r) {
            throw new NotPartitionOwnerException("Couldn't log removal of serialised object");
        }
    }
}
