package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import org.picocontainer.Startable;

import java.util.concurrent.CompletableFuture;

/**
 * File system storage for usage snapshots.
 */
public interface UsageFileSystem extends Startable {

    /**
     * Sets the ID of the instance.
     *
     * @param instanceIdentifier the ID of the instance
     */
    void setInstanceIdentifier(String instanceIdentifier);

    /**
     * Sets the instance start time.
     *
     * @param instanceStartTime the instance start time
     */
    void setInstanceStartTime(long instanceStartTime);

    /**
     * Write the snapshot.
     *
     * @param snapshot the usage snapshot
     * @return when the write operation is complete
     */
    CompletableFuture<Void> write(UsageSnapshot snapshot);

}
