package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Serialised object cluster services for metric alerts.
 */
@ThreadSafe
public final class ReplicationMetricAlertServicesImpl
    extends AbstractReplaceableReplicationServices<MetricAlertServicesImpl, InternalMetricAlert> {

    /**
     * Constructor.
     *
     * @param delegate                {@link MetricAlertServicesImpl}
     * @param fileStore               {@link MetricAlertFileStore}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param multiplexerManager      {@link MultiplexerManager}
     * @param replicationLogger       {@link SerialisedObjectReplicationLogger}
     * @param serialiser              {@link MetricAlertPersistenceSerialiser}
     */
    public ReplicationMetricAlertServicesImpl(
        MetricAlertServicesImpl delegate,
        MetricAlertFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        MetricAlertPersistenceSerialiser serialiser) {

        super(delegate,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.METRIC_ALERT));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterAlerts) {
        synchronized (getDelegate()) {
            // The delegate stores every alert it holds, so its local names are those of the file store
            final Set<String> localNames = getLocalObjects().stream()
                .map(serialised -> serialised.getKey().getName())
                .collect(Collectors.toSet());
            for (SerialisedObject clusterAlert : clusterAlerts) {
                try {
                    final InternalMetricAlert alert = getSerializer().deserialise(clusterAlert);
                    getDelegate().replaceLocal(alert);
                    localNames.remove(alert.getName());
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterAlert));
                }
                catch (SerialisedObjectException ex) {
                    logError(clusterAlert.getKey(), ex);
                }
            }
            // Alerts absent from the cluster are removed locally only
            localNames.forEach(getDelegate()::removeLocal);
        }
    }
}
