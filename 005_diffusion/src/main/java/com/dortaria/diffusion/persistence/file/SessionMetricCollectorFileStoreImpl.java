/*
 * Persists session metric collectors through the generic serialised object file store, which
 * appends each add or remove and compacts periodically. Only the file name, key type and
 * serialiser are chosen here. The constructor fails if a leftover backup file is found.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * SessionMetricCollectorFileStoreImpl implementation.
 */
@ThreadSafe
public final class SessionMetricCollectorFileStoreImpl
        extends SerialisedObjectFileStoreImpl<Metrics.SessionMetricCollector>
        implements SessionMetricCollectorFileStore {
    /**
     * The store and backup file names are derived from this value, so changing it orphans existing
     * data.
     */
    private static final String STORE_NAME = "SessionMetricCollectors";

    /**
     * Constructor.
     *
     * @param fileFactories
     * @param threadPools
     * @param serialiser
     *
     * @throws PersistenceException if an error occurred
     */
    public SessionMetricCollectorFileStoreImpl(
            FileRecordFactories fileFactories,
            ServerThreadPools threadPools,
            SessionMetricCollectorPersistenceSerialiser serialiser) throws PersistenceException {
        // SESSION_METRIC_COLLECTOR tags every key this store builds, including those used for
        // removal by name.
        super(STORE_NAME, SerialisedKey.Type.SESSION_METRIC_COLLECTOR, fileFactories, threadPools, serialiser);
    }
}
