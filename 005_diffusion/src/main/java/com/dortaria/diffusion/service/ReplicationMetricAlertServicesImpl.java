package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Serialised object cluster services for metric alerts. The alerts are held
 * by the server's {@link MetricAlertServicesImpl}, which starts on its own,
 * and stored in its file store.
 */
@ThreadSafe
public final class ReplicationMetricAlertServicesImpl implements SerialisedObjectClusterServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationMetricAlertServicesImpl.class);

    private final MetricAlertServicesImpl theDelegate;
    private final MetricAlertFileStore theFileStore;
    private final MultiplexerManager theMultiplexerManager;
    private final MetricAlertPersistenceSerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param delegate           the metric alert services holding the alerts
     * @param fileStore          {@link MetricAlertFileStore}
     * @param multiplexerManager {@link MultiplexerManager}
     * @param serialiser         {@link MetricAlertPersistenceSerialiser}
     */
    public ReplicationMetricAlertServicesImpl(
        MetricAlertServicesImpl delegate,
        MetricAlertFileStore fileStore,
        MultiplexerManager multiplexerManager,
        MetricAlertPersistenceSerialiser serialiser) {
        theDelegate = delegate;
        theFileStore = fileStore;
        theMultiplexerManager = multiplexerManager;
        theSerialiser = serialiser;
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException {
        theDelegate.replaceLocal(theSerialiser.deserialise(serialisedObject));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterAlerts) {
        synchronized (theDelegate) {
            // The delegate stores every alert it holds, so its local names are those of the file store
            final Set<String> localNames = getLocalObjects().stream()
                .map(serialised -> serialised.getKey().getName())
                .collect(Collectors.toSet());
            for (SerialisedObject clusterAlert : clusterAlerts) {
                try {
                    final InternalMetricAlert alert = theSerialiser.deserialise(clusterAlert);
                    theDelegate.replaceLocal(alert);
                    localNames.remove(alert.getName());
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(clusterAlert));
                }
                catch (SerialisedObjectException ex) {
                    LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", clusterAlert.getKey(), ex); //NON-NLS
                }
            }
            // Alerts absent from the cluster are removed locally only
            localNames.forEach(theDelegate::removeLocal);
        }
    }

    @Override
    public void removeFromCluster(String name) {
        theDelegate.removeLocal(name);
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        return theFileStore.getObjectsSnapshot();
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        return Collections.singletonList(SerialisedKey.Type.METRIC_ALERT);
    }
}
