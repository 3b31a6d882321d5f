/*
 * Extends the primary link manager so that links are activated only on the cluster member holding
 * partition 0, treated here as the master. RemoteServerClustering calls back through
 * partition0Gained and partition0Lost, which set the master flag and schedule activation or
 * deactivation of all links. start registers this object as that delegate and becomes master at
 * once if registration reports it already is. The activate, deactivate, startLink and
 * registerSecondaryAcceptor overrides each consult the flag, so work requested on a non-master is
 * skipped, reversed or failed. A separate atomic flag makes the becomes-master and loses-master
 * log messages alternate rather than repeat.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManager;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Partition aware implementation of a {@link RemoteServerPrimaryLinkManager}.
 */
@ThreadSafe
public final class ReplicationRemoteServerPrimaryLinkManagerImpl
    extends RemoteServerPrimaryLinkManagerImpl
    implements ReplicationRemoteServerPrimaryLinkManager, RemoteServerClustering.Delegate {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationRemoteServerPrimaryLinkManagerImpl.class);

    private final RemoteServerClustering theRemoteServerClustering;

    private final ReadinessConditions theReadinessConditions;

    /**
     * Master flag; read and written only while holding this object's monitor.
     */
    @GuardedBy("this")
    private boolean thisIsMaster = false;

    /**
     * Records whether the becomes-master message is the latest one logged, so each log method
     * writes only when this flag actually changes.
     */
    private final AtomicBoolean thisHasLoggedBecomesMaster = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param connectorManager
     *            {@link ConnectorManager}
     * @param clientSessions
     *            {@link ClientSessions}
     * @param serverThreadPools
     *            {@link CommonThreadPools}
     * @param networkContexts
     *            {@link NetworkContextPool}
     * @param serverConfig
     *            {@link InternalServerConfig}
     * @param reverseConnector
     *            {@link ReversePrimaryConnector}
     * @param licence
     *            {@link LicenceQuery}
     * @param remoteServerClustering
     *            {@link RemoteServerClustering}
     * @param readinessConditions {@link ReadinessConditions}
     */
    public ReplicationRemoteServerPrimaryLinkManagerImpl(
        ConnectorManager connectorManager,
        ClientSessions clientSessions,
        CommonThreadPools serverThreadPools,
        NetworkContextPool networkContexts,
        InternalServerConfig serverConfig,
        ReversePrimaryConnector reverseConnector,
        LicenceQuery licence,
        RemoteServerClustering remoteServerClustering,
        ReadinessConditions readinessConditions) {

        super(connectorManager, clientSessions, serverThreadPools, networkContexts, serverConfig, reverseConnector,
            licence);
        theRemoteServerClustering = remoteServerClustering;
        theReadinessConditions = readinessConditions;
    }

    /**
     * Constructor.
     *
     * @param linkFactory {@link RemoteServerPrimaryLinkFactory}
     * @param executor {@link ScheduledExecutorService}
     * @param clientSessions {@link ClientSessions}
     * @param remoteServerClustering {@link RemoteServerClustering}
     * @param readinessConditions {@link ReadinessConditions}
     */
    ReplicationRemoteServerPrimaryLinkManagerImpl(
        RemoteServerPrimaryLinkFactory linkFactory,
        ScheduledExecutorService executor,
        ClientSessions clientSessions,
        RemoteServerClustering remoteServerClustering,
        ReadinessConditions readinessConditions) {

        super(linkFactory, clientSessions, executor);
        theRemoteServerClustering = remoteServerClustering;
        theReadinessConditions = readinessConditions;
    }

    @Override
    public synchronized void start() {
        super.start();
        // A true result from setDelegate means this server already holds the master role, so it
        // does not wait for partition0Gained.
        if (theRemoteServerClustering.setDelegate(this)) {
            // Already master
            if (hasLinks()) {
                logBecomesMaster();
            }
            thisIsMaster = true;
            // Activation is scheduled with zero delay rather than called directly; the activate
            // override checks the flag again when it runs.
            schedule(this::activate, 0);
        }
    }

    @Override
    public void load(List<RemoteServers.PrimaryInitiator> primaryInitiators) {
        super.load(primaryInitiators);

        // The superclass load runs outside this object's lock; the lock is taken afterwards only
        // to read the flag and log.
        synchronized (this) {
            if (!closing()) {
                if (thisIsMaster && hasLinks()) {
                    logBecomesMaster();
                }
            }
        }
    }

    @Override
    @GuardedBy("caller")
    protected boolean isReadyToStart() {
        // Must know cluster configuration restored, before can load links
        return theReadinessConditions.clusterConfigurationRestored().future().isDone();
    }

    @Override
    public void stop() {
        // super.stop runs before the lock is taken; clearing the flag afterwards makes later
        // activate, startLink and registration calls act as on a non-master.
        super.stop();
        synchronized (this) {
            logLosesMaster();
            thisIsMaster = false;
        }
    }

    @Override
    public synchronized void add(RemoteServers.PrimaryInitiator primaryInitiator) {
        // The link is only activated when this server is master
        add(primaryInitiator, thisIsMaster);
        // The atomic flag suppresses this message if becomes-master was already logged, so adding
        // a second link while master logs nothing.
        if (!closing()) {
            if (thisIsMaster) {
                logBecomesMaster();
            }
        }
    }

    @Override
    public synchronized void partition0Gained() {
        if (!closing()) {
            thisIsMaster = true;
            // With no links there is nothing to activate, but the flag is still set so that links
            // added later are activated through add.
            if (hasLinks()) {
                logBecomesMaster();
                // Activate not called on add (when not master), so need to activate links now
                schedule(this::activate, 0);
            }
        }
    }

    @Override
    protected synchronized void activate() {
        // Scheduled activation may run after mastership has been lost, so the flag is re-checked
        // under the lock.
        if (thisIsMaster) {
            super.activate();
        } else {
            LOG.trace("Activate all links requested when not master");
        }
    }

    @Override
    public synchronized void partition0Lost() {
        // Logging and clearing the flag happen even while closing; only the scheduling of
        // deactivation is skipped.
        logLosesMaster();
        thisIsMaster = false;
        if (!closing() && hasLinks()) {
            schedule(this::deactivate, 0);
        }
    }

    @Override
    protected synchronized void deactivate() {
        // Mirrors activate: a deactivation scheduled before mastership was regained is ignored
        // once the flag is true again.
        if (!thisIsMaster) {
            super.deactivate();
        } else {
            LOG.trace("Deactivate called when master");
        }
    }

    @Override
    protected synchronized void startLink(RemoteServerPrimaryLink link, boolean activate) {
        if (closing()) {
            return;
        }

        // On a non-master the link is not started and deactivate is called directly, which passes
        // its own check because the flag is false.
        if (thisIsMaster) {
            super.startLink(link, activate);
        } else {
            LOG.trace("Start link for " + link + " called when not master");
            deactivate();
        }
    }

    @Override
    public synchronized CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String requestId) {

        // A non-master does not throw; it returns a future already failed with
        // ClusterRepartitionException.
        if (thisIsMaster) {
            return super.registerSecondaryAcceptor(internalClient, serverName, requestId);
        }

        LOG.trace("Register secondary acceptor " + serverName + " request=" + requestId
            + " called when not master");
        CompletableFuture<Void> cf = new CompletableFuture<>();
        cf.completeExceptionally(new ClusterRepartitionException());
        return cf;
    }

    @Override
    public synchronized boolean isMaster() {
        return thisIsMaster;
    }

    @SuppressWarnings("deprecation")
    private void logBecomesMaster() {
        // Example: gaining partition 0 twice in a row logs once, but a loss in between resets the
        // flag so the second gain logs again.
        if (thisHasLoggedBecomesMaster.compareAndSet(false, true)) {
            LOG.info("REMOTE_SERVER_PRIMARY_BECOMES_MASTER");
        }
    }

    @SuppressWarnings("deprecation")
    private void logLosesMaster() {
        if (thisHasLoggedBecomesMaster.compareAndSet(true, false)) {
            LOG.info("REMOTE_SERVER_PRIMARY_LOSES_MASTER");
        }
    }

}
