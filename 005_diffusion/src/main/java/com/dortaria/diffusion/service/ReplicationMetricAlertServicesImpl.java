/*
 * Keeps metric alerts consistent across a cluster. Set and remove calls go through the partition 0
 * router, and the work runs on the member that owns partition 0. That member applies the change to
 * the delegate, records it in the replication log, then broadcasts it through the multiplexer
 * manager. The cluster callbacks apply incoming changes to the delegate only, without logging or
 * broadcasting again. Routed set and remove work and recovery all hold the delegate's monitor, so
 * one change's apply, log and broadcast never interleave with another's.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Serialised object cluster services for metric alerts, and the metric alert
 * services of a cluster member: the owner of partition 0 logs each alert set
 * or removed there and broadcasts it to the other members. The alerts are held
 * by the server's {@link MetricAlertServicesImpl}, which starts on its own,
 * and stored in its file store.
 */
@ThreadSafe
public final class ReplicationMetricAlertServicesImpl implements SerialisedObjectClusterServices, MetricAlertServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationMetricAlertServicesImpl.class);

    /**
     * Holds the alerts and also serves as the lock shared by set, remove and recovery, so a
     * change, its log entry and its broadcast form one step.
     */
    private final MetricAlertServicesImpl theDelegate;
    /**
     * Read only to list the locally stored alerts as serialised objects, for getLocalObjects and
     * so for recovery.
     */
    private final MetricAlertFileStore theFileStore;
    private final MultiplexerManager theMultiplexerManager;
    private final MetricAlertPersistenceSerialiser theSerialiser;
    private final Partition0ServiceRouter thePartition0ServiceRouter;
    private final SerialisedObjectReplicationLogger theReplicationLogger;

    /**
     * Constructor.
     *
     * @param delegate           the metric alert services holding the alerts
     * @param fileStore          {@link MetricAlertFileStore}
     * @param multiplexerManager {@link MultiplexerManager}
     * @param serialiser         {@link MetricAlertPersistenceSerialiser}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param replicationLogger  {@link SerialisedObjectReplicationLogger}
     */
    public ReplicationMetricAlertServicesImpl(
        MetricAlertServicesImpl delegate,
        MetricAlertFileStore fileStore,
        MultiplexerManager multiplexerManager,
        MetricAlertPersistenceSerialiser serialiser,
        Partition0ServiceRouter partition0ServiceRouter,
        SerialisedObjectReplicationLogger replicationLogger) {
        theDelegate = delegate;
        theFileStore = fileStore;
        theMultiplexerManager = multiplexerManager;
        theSerialiser = serialiser;
        thePartition0ServiceRouter = partition0ServiceRouter;
        theReplicationLogger = replicationLogger;
    }

    @Override
    public CompletableFuture<ListMetricAlertsResult> listMetricAlerts() {
        return theDelegate.listMetricAlerts();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The principal is the session that sets the alert ({@link SetMetricAlertService}).
     */
    @Override
    public CompletableFuture<SetMetricAlertResult> setMetricAlert(
        AuthenticatedPrincipal principal, String name, String specification) {

        // The principal is cast to a session description to route the call; SetMetricAlertService
        // passes its session here, which satisfies the cast.
        return thePartition0ServiceRouter.callOrRoute(
            (SessionDescription) principal,
            CommonServices.SET_METRIC_ALERT,
            new SetMetricAlertRequest(name, specification),
            () -> {
                synchronized (theDelegate) {
                    // join waits for the delegate's result while the monitor is held, so the log
                    // and broadcast below follow this exact update before any other change reaches
                    // the delegate.
                    final SetMetricAlertResult result = theDelegate.setMetricAlert(principal, name, specification).join();
                    if (result.isSuccess()) {
                        // Only a successful set is replicated; the stored alert carries a
                        // principal rebuilt from the principal name and assigned roles, not the
                        // session itself.
                        final SerialisedObject serialised = theSerialiser.serialise(new MetricAlertImpl(name, specification,
                            new AuthenticatedPrincipalImpl(principal.getPrincipal(), principal.getAssignedRoles())));
                        // Logging comes before the broadcast, so the change is recorded before
                        // other members hear of it.
                        theReplicationLogger.logSerialisedObject(serialised);
                        theMultiplexerManager.broadcast(state -> state.serialisedObject(serialised));
                    }
                    return CompletableFuture.completedFuture(result);
                }
            });
    }

    @Override
    public CompletableFuture<Void> removeMetricAlert(SessionDescription session, String name) {
        return thePartition0ServiceRouter.callOrRoute(
            session,
            CommonServices.REMOVE_METRIC_ALERT,
            name,
            () -> {
                synchronized (theDelegate) {
                    // Removal is logged and broadcast by key whether or not an alert of that name
                    // exists, and the future completes with null in either case.
                    final SerialisedKey key = new SerialisedKey(SerialisedKey.Type.METRIC_ALERT, name);
                    theReplicationLogger.removeSerialisedObject(key);
                    theDelegate.removeLocal(name);
                    theMultiplexerManager.broadcast(state -> state.removeSerialisedObject(key));
                    return CompletableFuture.completedFuture(null);
                }
            });
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException {
        // An object from another member replaces the local alert without logging or broadcasting,
        // so replicated changes are not sent on again.
        theDelegate.replaceLocal(theSerialiser.deserialise(serialisedObject));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterAlerts) {
        synchronized (theDelegate) {
            // The delegate stores every alert it holds, so its local names are those of the file store
            final Set<String> localNames = getLocalObjects().stream()
                .map(serialised -> serialised.getKey().getName())
                .collect(Collectors.toSet());
            // Each alert from the cluster replaces the local one and its name is struck from the
            // set, leaving only names the cluster lacks; for example, local {a, b} and cluster [b,
            // c] leave {a} to remove.
            for (SerialisedObject clusterAlert : clusterAlerts) {
                try {
                    final InternalMetricAlert alert = theSerialiser.deserialise(clusterAlert);
                    theDelegate.replaceLocal(alert);
                    localNames.remove(alert.getName());
                    // A restored alert is broadcast just as a set on the partition 0 owner is.
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(clusterAlert));
                }
                catch (SerialisedObjectException ex) {
                    // A failing alert is logged and skipped; its name stays in the set, so a
                    // locally stored copy of it is removed by the step below.
                    LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", clusterAlert.getKey(), ex); //NON-NLS
                }
            }
            // Alerts absent from the cluster are removed locally only
            localNames.forEach(theDelegate::removeLocal);
        }
    }

    @Override
    public void removeFromCluster(String name) {
        // A removal from another member is applied locally only, without logging or broadcasting.
        theDelegate.removeLocal(name);
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        return theFileStore.getObjectsSnapshot();
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        // This service handles only metric alert keys.
        return Collections.singletonList(SerialisedKey.Type.METRIC_ALERT);
    }
}
