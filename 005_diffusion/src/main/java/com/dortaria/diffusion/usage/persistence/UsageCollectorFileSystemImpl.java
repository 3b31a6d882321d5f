/*
 * Writes collected usage snapshots to the rotating usage files. AbstractUsageFileSystem owns the
 * active file, its header, footer and switching, and plain snapshots use its inherited write path.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.json.UsageCollectorJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link UsageFileSystem}.
 */
@ThreadSafe
public final class UsageCollectorFileSystemImpl
    extends AbstractUsageFileSystem
    implements UsageCollectorFileSystem {

    /**
     * Constructor.
     *
     * @param directories the directories
     */
    public UsageCollectorFileSystemImpl(Directories directories) {
        super(directories, UsageCollectorJsonObjectMapperUtils.getObjectToJsonStringMapper());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot snapshot) {
        // writeToFile returns a failed future on an I/O error, and a completed one after success
        // or when the file system is not running.
        return writeToFile(new CollectedUsageSnapshotUsageRecord(snapshot));
    }
}
