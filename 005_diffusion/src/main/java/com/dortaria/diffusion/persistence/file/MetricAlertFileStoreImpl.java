package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.service.MetricAlertFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link MetricAlertFileStore}.
 */
@ThreadSafe
public final class MetricAlertFileStoreImpl
    extends SerialisedObjectFileStoreImpl<InternalMetricAlert>
    implements MetricAlertFileStore {

    /**
     * This name is passed to the shared base class together with the METRIC_ALERT key type.
     */
    private static final String STORE_NAME = "MetricAlerts";

    /**
     * Constructor.
     *
     * @param fileFactories The factory that creates FileReaders and FileWriters
     * @param threadPools The ServerThreadPools
     * @param serialiser MetricAlertPersistenceSerialiser
     *
     * @throws PersistenceException If the store cannot be created
     */
    public MetricAlertFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        MetricAlertPersistenceSerialiser serialiser
        ) throws PersistenceException {
        // Any PersistenceException from the base class constructor propagates, so no store object
        // is created.
        super(STORE_NAME, SerialisedKey.Type.METRIC_ALERT, fileFactories, threadPools, serialiser);
    }
}
