/*
 * Persists topic metric collectors with the shared append-only serialised object store, fixing its
 * file name, key type and serialiser. Loading the existing file, rewriting it in compacted form,
 * and scheduled compaction all happen in the base class.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * TopicMetricCollectorFileStoreImpl implementation.
 */
@ThreadSafe
public final class TopicMetricCollectorFileStoreImpl
        extends SerialisedObjectFileStoreImpl<Metrics.TopicMetricCollector>
        implements TopicMetricCollectorFileStore {
    /**
     * Renaming this would leave an existing store file unread on the next start.
     */
    private static final String STORE_NAME = "TopicMetricCollectors";

    /**
     * Constructor.
     *
     * @param fileFactories
     * @param threadPools
     * @param serialiser
     *
     * @throws PersistenceException if an error occurred
     */
    public TopicMetricCollectorFileStoreImpl(
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            TopicMetricCollectorPersistenceSerialiser serialiser) throws PersistenceException {
        // The base constructor reads and rewrites the file before returning, so I/O errors surface
        // here as PersistenceException.
        super(STORE_NAME, SerialisedKey.Type.TOPIC_METRIC_COLLECTOR, fileFactories, threadPools, serialiser);
    }
}
