package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.List;

import net.jcip.annotations.GuardedBy;

/**
 * Handles persistence to the cluster via partition zero, and also provides an
 * API for simple actions to the local serialised objects of interest in the
 * cluster layer.
 *
 */
public interface SerialisedObjectClusterServices {

    /**
     * Create/update the given object in the cluster and if not local replace.
     *
     * @param serialisedObject the object that needs to be served from the cluster and replicated locally
     * @throws SerialisedObjectException if validation of the input fails
     * @throws InvalidCollectorException if the collector is invalid
     */
    @GuardedBy("Partition 0 lock")
    void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException, InvalidCollectorException;

    /**
     * Persist or recover the given objects from the cluster. If not local or being persisted then attempt to initialise
     * but do not store.
     *
     * @param objects the objects that are duplicated locally
     * @throws NotPartitionOwnerException if this server is not the partition owner
     */
    @GuardedBy("Partition 0 lock")
    void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException;

    /**
     * Remove the named object from the cluster and local store.
     *
     * @param name the name of the object
     */
    @GuardedBy("Partition 0 lock")
    void removeFromCluster(String name);

    /**
     * @return the local objects that are being persisted in the general cluster layer
     */
    List<SerialisedObject> getLocalObjects();

    /**
     * @return the key types that are being persisted in the general cluster layer
     */
    List<SerialisedKey.Type> getTypes();
}
