package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

/**
 * Logs serialised objects, such as remote server definitions and metric
 * collectors, to the cluster so that they can be recovered.
 */
public interface SerialisedObjectReplicationLogger {

    /**
     * Logs an object added or replaced.
     *
     * @param object the object
     * @throws NotPartitionOwnerException if this server cannot log it
     */
    void logSerialisedObject(SerialisedObject object) throws NotPartitionOwnerException;

    /**
     * Logs the removal of an object.
     *
     * @param key the key of the object
     * @throws NotPartitionOwnerException if this server cannot log it
     */
    void removeSerialisedObject(SerialisedKey key) throws NotPartitionOwnerException;
}
