/*
 * Builds one connector per configured connector entry when the server starts, records each by
 * name, and starts each one once its configured start conditions are satisfied. start() calls
 * loadConnector for each config. loadConnector builds the selector pool, the inbound thread pool
 * and the ConnectorImpl, registers the connector, then chains start(connector) onto a
 * CompositeCondition future built from readiness conditions filtered by the replication
 * configuration. Construction and start failures go through maybeShutdown, which logs by cause
 * and, for required connectors, shuts the server down and throws FatalStartException. The
 * connectors map is the shared state, guarded by its own monitor, filled by loadConnector, read by
 * getConnector and walked by stop.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.webserver.WebServerManager;
import org.picocontainer.Startable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Initialises connectors from configuration and manages their lifecycle.
 *
 */
@ThreadSafe
public final class ConnectorManagerImpl
        implements
        ConnectorManager,
        Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(ConnectorManagerImpl.class);
    /**
     * Keyed by connector name, and holds only connectors whose construction succeeded. A later
     * config with the same name replaces the earlier entry.
     */
    @GuardedBy("connectors") private final Map<String, ConnectorImpl> connectors = new HashMap<>();
    private final ServerConfig serverConfig;
    private final ClientManager clientManager;
    private final ClusterPeerSessionManager clusterPeerSessionManager;
    private final ReverseConnectionSessionManager reverseConnectionSessionManager;
    private final ConnectionValidator connectionValidator;
    private final ExecutionPoolManager executionPoolManager;
    private final WebServerManager webServerManager;

    /**
     * Taken from ServerThreadPools at construction and handed to every connector this manager
     * creates.
     */
    private final ScheduledExecutorService backgroundThreadPool;
    private final TimeoutSupervisor timeoutSupervisor;
    private final BootstrapConfig bootstrapConfig;
    private final ManagementService managementService;
    private final SelectorPoolManager selectorPoolManager;
    private final Shutdown shutdown;
    private final ReadinessConditions readinessConditions;
    private final ConnectorStartConditionsReplicationConfiguration replicationConfiguration;
    /**
     * Each listener is told about a connector only after that connector's start() returns
     * normally. The shorter constructor supplies an empty list.
     */
    private final List<Listener> listeners;

    /**
     * Constructor
     */
    public ConnectorManagerImpl(
        ServerConfig serverConfig,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        ExecutionPoolManager executionPoolManager,
        WebServerManager webServerManager,
        ServerThreadPools serverThreadPools,
        TimeoutSupervisor timeoutSupervisor,
        BootstrapConfig bootstrapConfig,
        ManagementService managementService,
        SelectorPoolManager selectorPoolManager,
        Shutdown shutdown,
        ReadinessConditions readinessConditions,
        ConnectorStartConditionsReplicationConfiguration replicationConfiguration
    ) {
        // Delegates with an empty listener list, so no onStarted callbacks are made.
        this(
            serverConfig,
            clientManager,
            clusterPeerSessionManager,
            reverseConnectionSessionManager,
            connectionValidator,
            executionPoolManager,
            webServerManager,
            serverThreadPools,
            timeoutSupervisor,
            bootstrapConfig,
            managementService,
            selectorPoolManager,
            shutdown,
            readinessConditions,
            replicationConfiguration,
            Collections.emptyList()
        );
    }

    public ConnectorManagerImpl(
        ServerConfig serverConfig,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        ExecutionPoolManager executionPoolManager,
        WebServerManager webServerManager,
        ServerThreadPools serverThreadPools,
        TimeoutSupervisor timeoutSupervisor,
        BootstrapConfig bootstrapConfig,
        ManagementService managementService,
        SelectorPoolManager selectorPoolManager,
        Shutdown shutdown,
        ReadinessConditions readinessConditions,
        ConnectorStartConditionsReplicationConfiguration replicationConfiguration,
        List<Listener> listeners
    ) {
        this.serverConfig = serverConfig;
        this.clientManager = clientManager;
        this.clusterPeerSessionManager = clusterPeerSessionManager;
        this.reverseConnectionSessionManager = reverseConnectionSessionManager;
        this.connectionValidator = connectionValidator;
        this.executionPoolManager = executionPoolManager;
        this.webServerManager = webServerManager;
        this.bootstrapConfig = bootstrapConfig;
        this.managementService = managementService;
        this.shutdown = shutdown;
        this.replicationConfiguration = replicationConfiguration;
        this.listeners = listeners;

        // Only the background pool is kept from serverThreadPools.
        backgroundThreadPool = serverThreadPools.getBackgroundThreadPool();

        this.timeoutSupervisor = timeoutSupervisor;
        this.selectorPoolManager = selectorPoolManager;
        this.readinessConditions = readinessConditions;
    }

    @Override
    public void start() {
        // Connectors are loaded in configuration order. An exception escaping loadConnector, such
        // as FatalStartException for a required connector, ends this loop, so later connectors are
        // not loaded.
        for (final ConnectorConfig connector : serverConfig.getConnectors()) {
            loadConnector(connector);
        }
    }

    @Override
    public Connector getConnector(String name) {
        final Connector connector;
        // The lock is needed because HashMap is not thread-safe. An unknown name yields null.
        synchronized (connectors) {
            connector = connectors.get(name);
        }
        return connector;
    }

    @Override
    public void stop() {
        LOG.info("DIFFUSION_STOPPING_CONNECTORS");

        // Every registered connector is stopped, including any still waiting for its start
        // conditions.
        synchronized (connectors) {
            for (ConnectorImpl connector : connectors.values()) {
                connector.stop();
            }
        }
    }

    private void loadConnector(ConnectorConfig config) {
        // This call sits outside the try, so a selector pool failure surfaces as
        // IllegalStateException rather than going through maybeShutdown.
        final NetworkContextPool networkContexts = createNetworkContextPool(selectorPoolManager, config);
        final String connectorName = config.getName();
        final ConnectorImpl connector;
        try {
            // The last argument is a method reference rather than a value, so the connector sees
            // the current cluster-configuration state each time it asks.
            connector = new ConnectorImpl(
                config,
                serverConfig.getTimeouts(),
                managementService,
                clientManager,
                clusterPeerSessionManager,
                reverseConnectionSessionManager,
                connectionValidator,
                webServerManager,
                bootstrapConfig,
                backgroundThreadPool,
                timeoutSupervisor,
                createInboundThreadPool(config),
                networkContexts,
                this::isAwaitingClusterConfiguration
            );
        }
        catch (final IOException ex) {
            // For a connector that is not required, this only logs and returns. The connector is
            // never registered, so getConnector returns null for its name.
            maybeShutdown(config, ex);
            return;
        }
        // Registration happens before the start conditions are met, so getConnector can return a
        // connector that has not started yet.
        synchronized (connectors) {
            connectors.put(connectorName, connector);
        }

        // If filtering leaves no conditions, allOf over zero futures is already complete and the
        // connector starts at once.
        final CompositeCondition condition = new CompositeCondition(config.getStartConditions());
        final CompletableFuture<Void> conditionsFuture = condition.future();
        // The waiting message is logged only when the connector actually has to wait.
        if (!conditionsFuture.isDone()) {
            LOG.info("CONNECTOR_AWAITING_CONDITIONS", connectorName, condition);
        }
        // If the conditions are already complete, thenRun runs start on this thread before
        // returning. Otherwise it runs on whichever thread completes the last condition future.
        final CompletableFuture<Void> startFuture =
            conditionsFuture
            .thenRun(
                () -> {
                    final String conditionsDescription = condition.toString();
                    // The description is empty when no conditions remain, so the satisfied message
                    // is skipped.
                    if (!conditionsDescription.isEmpty()) {
                        LOG.info("CONNECTOR_CONDITIONS_SATISFIED", connectorName, conditionsDescription);
                    }
                    start(connector);
                }
            );
        // When start ran synchronously and threw, join rethrows that exception wrapped in a
        // CompletionException, so a FatalStartException still aborts startup. A failure that
        // happens later, on another thread, is not rethrown here.
        if (startFuture.isCompletedExceptionally()) {
            startFuture.join();
        }
    }

    /**
     * Returns true only when replication is configured and the cluster-configuration-restored
     * future has not completed. With NO_REPLICATION it is always false.
     */
    boolean isAwaitingClusterConfiguration() {
        return
            replicationConfiguration != ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION &&
            !readinessConditions.clusterConfigurationRestored().future().isDone();
    }

    private void start(Connector connector) {
        final ConnectorConfig config = connector.getConfig();
        try {
            connector.start();
            // Listeners are called in list order, after a successful start only.
            listeners.forEach(l -> l.onStarted(connector));
        }
        catch (final IOException ex) {
            // Only IOException is handled here; any other exception propagates to the caller of
            // start.
            maybeShutdown(config, ex);
        }
    }

    private void maybeShutdown(ConnectorConfig config, final IOException ex) {
        final String connectorName = config.getName();
        // The permission check comes first, so a message containing "Permission" is reported as a
        // permission failure even if the exception is also a bind exception.
        if (isPermissionException(ex)) {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_PERMISSION_DENIED", connectorName);
        }
        else if (Exceptions.isBindException(ex)) {
            // This guard skips the call to config.getPort() when warnings are disabled.
            if (LOG.isWarnEnabled()) {
                LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", connectorName, config.getPort());
            }
        }
        else {
            LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START", connectorName, ex);
        }
        // A failure of a connector that is not required is only logged, and the server keeps
        // running.
        if (config.isRequired()) {
            final I18nLogger.Translation translation =
                I18nUtils.formatMessage("COMMS_CONNECTOR_UNABLE_TO_START_REQUIRED_CONNECTOR", config.getName());
            LOG.error(translation);
            // Shutdown is requested first, and then a FatalStartException carrying the same text
            // and the original IOException is thrown.
            shutdown.shutdown(translation.getText(), null);
            throw new FatalStartException(translation.getText(), ex);
        }
    }

    private ExecutionPool createInboundThreadPool(ConnectorConfig connectorConfig) {
        final String poolDefinition = connectorConfig.getThreadPoolDefinition();
        // A connector's own pool definition takes precedence over the server-wide inbound pool
        // definition.
        if (poolDefinition != null) {
            return executionPoolManager.getInboundThreadPool(poolDefinition);
        }
        return executionPoolManager.getInboundThreadPool(serverConfig.getThreads().getInboundPool());
    }

    private static boolean isPermissionException(Exception ex) {
        // Walks the cause chain, matching the case-sensitive substring "Permission". For example,
        // an IOException whose cause has the message "Permission denied" matches at the second
        // level.
        Throwable e = ex;
        while (e != null) {
            final String message = e.getLocalizedMessage();
            if ((message != null) && message.contains("Permission")) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    private static NetworkContextPool createNetworkContextPool(
        SelectorPoolManager manager,
        ConnectorConfig connectorConfig
    ) {
        try {
            final String selectorPool = connectorConfig.getSelectorThreadPoolDefinition();
            // A connector-specific selector definition creates a new pool; otherwise the manager's
            // default pool is used.
            if (selectorPool != null) {
                return manager.createSelectorPool(selectorPool);
            }
            return manager.getDefaultPool();
        }
        catch (APIException e) {
            throw new IllegalStateException("Unable to create unified selector pool for " + connectorConfig.getName(), e);
        }
    }

    /**
     * Combines a connector's start conditions into one future that completes when all of them
     * complete. The description lists the included conditions.
     */
    private class CompositeCondition implements ReadinessConditions.Condition {
        private final CompletableFuture<Void> future;
        private final String description;

        CompositeCondition(List<ConnectorConfig.StartCondition> startConditions) {
            final ReadinessConditions.Condition[] conditions =
                startConditions.stream()
                .filter(
                    c -> {
                        // Conditions are compared by identity with the shared constants. For
                        // example, with CONFIGURATION_REPLICATION the list [cluster configuration
                        // restored, replicated topics restored, persisted topics restored] keeps
                        // the first and third.
                        switch (replicationConfiguration) {
                            case NO_REPLICATION:
                                return
                                    c != ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION &&
                                    c != ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;

                            case CONFIGURATION_REPLICATION:
                                return c != ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;

                            default:
                                return true;
                        }
                    }
                )
                .map(
                    c -> {
                        // Each config condition maps to the broker's condition object, and the
                        // broker's future decides readiness. Any unrecognised condition throws
                        // FatalStartException from the constructor, which aborts loadConnector
                        // before the connector is started.
                        if (c instanceof ConnectorConfig.FanoutLinkReadyCondition) {
                            final ConnectorConfig.FanoutLinkReadyCondition fc = (ConnectorConfig.FanoutLinkReadyCondition) c;
                            return readinessConditions.fanoutReady(fc.getConnection(), fc.getLink());
                        }
                        if (c instanceof ConnectorConfig.RemoteTopicViewReadyCondition) {
                            final ConnectorConfig.RemoteTopicViewReadyCondition rc =
                                (ConnectorConfig.RemoteTopicViewReadyCondition) c;
                            return readinessConditions.remoteTopicViewReady(rc.getName());
                        }
                        if (c == ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION) {
                            return readinessConditions.clusterConfigurationRestored();
                        }
                        if (c == ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION) {
                            return readinessConditions.replicatedTopicsRestored();
                        }
                        if (c == ConnectorConfig.PERSISTED_TOPICS_RESTORED_CONDITION) {
                            return readinessConditions.persistedTopicsRestored();
                        }
                        // This is reached only when a condition matches none of the known types.
                        throw new FatalStartException("Invalid start condition type " + c);
                    }
                )
                .toArray(ReadinessConditions.Condition[]::new);

            // allOf completes normally only when every condition future does. It completes
            // exceptionally if any of them does.
            future =
                CompletableFuture.allOf(
                    Arrays
                    .stream(conditions)
                    .map(ReadinessConditions.Condition::future)
                    .toArray(CompletableFuture<?>[]::new)
                );

            // Joins the condition descriptions with "; ", so two conditions A and B give "A; B",
            // and no conditions give an empty string.
            description =
                Arrays
                .stream(conditions)
                .map(Object::toString)
                .collect(Collectors.joining("; "));
        }

        @Override
        public CompletableFuture<Void> future() {
            return future;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
