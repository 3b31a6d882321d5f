package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.List;

/**
 * Services to restore objects through replication. which can be used through a SerialisedObject.
 */
public interface SerialisedObjectRestorer {

    /**
     * Recover objects from the cluster which have been backed up in a secondary partition owner, the recovery should
     * only begin when notified that all objects have been received.
     *
     * @param objects the backup objects
     * @throws NotPartitionOwnerException if local server is not partition owner for partition 0
     */
    public void recoverFromCluster(List<SerialisedObject> objects) throws NotPartitionOwnerException;

    /**
     * Update an object.
     *
     * @param serialisedObject the object to be updated
     */
    public void update(SerialisedObject serialisedObject);

    /**
     * Remove an object with the specified {@link SerialisedKey}.
     *
     * @param key the key to remove
     */
    public void remove(SerialisedKey key);

}
