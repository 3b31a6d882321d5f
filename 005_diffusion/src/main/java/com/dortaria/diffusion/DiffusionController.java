/*
 * Builds and runs a server as a PicoContainer of cached components. The constructor applies the
 * configuration to a ServerConfigImpl. start registers components in groups with the licence
 * first, picks variants by session replication, topic replication, persistence and licensed usage
 * type, wires the remaining cycles through setters, and starts the container. Components are
 * created when first looked up, so registration order matters where start looks one up early or
 * removes one. With session replication, addSessionReplication adds a lazily made Hazelcast node
 * and addClusterPeers swaps local components for cluster ones. Volatile fields written under the
 * synchronized start and shutdown are read without the lock by the bean getters.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.metrics.MBeanExportsImpl;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.LifecycleListener;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.State;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.impl.SessionGlobals;
import com.dortaria.diffusion.client.impl.SessionGlobalsImpl;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManagerImpl;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMappingImpl;
import com.dortaria.diffusion.clients.impl.ServerConnectionValidator;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecksImpl;
import com.dortaria.diffusion.clients.manager.DisabledClusterPeerSessionManager;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactoriesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistryImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionLifecycleFactoryImpl;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionManagerImpl;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerServerConfiguration;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactoryImpl;
import com.dortaria.diffusion.clustering.clients.TopicReplicationClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.command.ClusterJmxServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterMetricsServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterPrometheusMetricsServices;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.clustering.routing.HazelcastClusterRouting;
import com.dortaria.diffusion.clustering.routing.NullClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwnerSupplier;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouterImpl;
import com.dortaria.diffusion.command.server.dispatch.PeerConnectionDispatcher;
import com.dortaria.diffusion.command.server.v4.LocalServiceRouter;
import com.dortaria.diffusion.command.server.v4.ReplicationClusterServiceRouter;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.server.v4.ServiceMessageHandlerProvider;
import com.dortaria.diffusion.command.server.v4.ServiceWiringFactoryImpl;
import com.dortaria.diffusion.command.server.v4.TopicReplicationClusterServiceRouter;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.connector.ConnectorStartConditionsReplicationConfiguration;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.comms.connector.SelectorPoolManager;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.fanout.FanOutManagerImpl;
import com.dortaria.diffusion.flowcontrol.NoFlowControlBuilder;
import com.dortaria.diffusion.gateway.GatewayClientSessionsImpl;
import com.dortaria.diffusion.gateway.GatewayServicesImpl;
import com.dortaria.diffusion.gateway.ReplicationGatewayServicesImpl;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.sessionlocks.HzGlobalSessionLocks;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollectorImpl;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.journal.journaler.impl.ActionJournalerProvider;
import com.dortaria.diffusion.journal.registry.impl.JournableActionRegistryProvider;
import com.dortaria.diffusion.journal.repository.impl.ActionJournalingStatusRepositoryProvider;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.licence.agent.LicenceMonitor;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServices;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.message.MessageServicesImpl;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.metrics.ServiceMetricsImpl;
import com.dortaria.diffusion.mqtt.sessiontakeover.LocalMQTTSessionTakeOver;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFiltersImpl;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.BranchMappingTableFileStoreImpl;
import com.dortaria.diffusion.persistence.file.FileDiagnosticLoggerImpl;
import com.dortaria.diffusion.persistence.file.FileLoggerImpl;
import com.dortaria.diffusion.persistence.file.FilePersistenceManagerImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.file.PersistenceFileStoreImpl;
import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicViewFileStoreImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorerImpl;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HzClusterService;
import com.dortaria.diffusion.replication.hazelcast.MemberAttributesConfigurator;
import com.dortaria.diffusion.replication.hazelcast.OversizeForQuorumListener;
import com.dortaria.diffusion.replication.hazelcast.PartitionLogMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.PartitionLogSerialisersConfigurator;
import com.dortaria.diffusion.replication.hazelcast.QuorumConfigurator;
import com.dortaria.diffusion.replication.hazelcast.RemoteEphemeralPortsImpl;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.CredentialsMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.HazelcastClusterPeerCredentialsManager;
import com.dortaria.diffusion.replication.partitions.BasicRecoverPartition;
import com.dortaria.diffusion.replication.partitions.DelegatingMigrationListener;
import com.dortaria.diffusion.replication.partitions.MigrationListenerConfigurator;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimerImpl;
import com.dortaria.diffusion.replication.partitions.PartitionMigrationWatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwnersImpl;
import com.dortaria.diffusion.replication.partitions.Partition0Ready;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreamsImpl;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl;
import com.dortaria.diffusion.replication.topic.ClusterTopicSpecifications;
import com.dortaria.diffusion.replication.topic.TopicRecoveryLogger;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandlerImpl;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioningImpl;
import com.dortaria.diffusion.replication.hazelcast.SessionReplicationSerialisersConfigurator;
import com.dortaria.diffusion.replication.session.DisabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.session.EnabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationRecoverPartition;
import com.dortaria.diffusion.replication.topic.paths.EnabledReplicationPaths;
import com.dortaria.diffusion.security.ReplicationSecurityServicesImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.container.ApplicationContainerImpl;
import com.dortaria.diffusion.server.hooks.HookRunner;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerProvider;
import com.dortaria.diffusion.server.security.authentication.ClientAuthenticatorFactoryImpl;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexes;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexesImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.server.topic.metadata.MetadataContextServerImpl;
import com.dortaria.diffusion.servers.RemoteServerClusteringImpl;
import com.dortaria.diffusion.servers.RemoteServerManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerServicesImpl;
import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl;
import com.dortaria.diffusion.servers.RemoteTopicViewManagementImpl;
import com.dortaria.diffusion.servers.ReplicationRemoteServerServicesImpl;
import com.dortaria.diffusion.servers.routing.TopicRoutingProvider;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.MetricAlertEvaluator;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.MetricAlertServicesImpl;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.service.ReplicationMetricAlertServicesImpl;
import com.dortaria.diffusion.sessionlocks.LockAllocation;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocks;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;
import com.dortaria.diffusion.sessionlocks.SessionLockQueriesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTreeImpl;
import com.dortaria.diffusion.sessiontrees.ReplicationBranchMappingTableServicesImpl;
import com.dortaria.diffusion.statistics.ClientConnectionStatisticsMXBean;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MetricRegistryExports;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.SessionCountsImpl;
import com.dortaria.diffusion.statistics.SessionCountsServiceImpl;
import com.dortaria.diffusion.statistics.StatisticsServiceImpl;
import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.MetricCollectorsMXBeanImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationSessionMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationTopicMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService.ServerMetricsSupplier;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.threads.ThreadTimeoutSupervisor;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.time.SystemTimeSource;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateServicesImpl;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStoreImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecksImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerStarter;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactoryImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappingsImpl;
import com.dortaria.diffusion.topics.views.management.ReplicationTopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.manager.NullUsageCollectorManagerImpl;
import com.dortaria.diffusion.usage.manager.UsageCollectorManagerProviderAdapter;
import com.dortaria.diffusion.usage.manager.UsageManagerStarter;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystemImpl;
import com.dortaria.diffusion.utils.bytebuffer.ServerByteBufferPoolImpl;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.webserver.WebServerManagerImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionListener;
import io.prometheus.client.CollectorRegistry;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.adapters.AbstractAdapter;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.lifecycle.CompositeLifecycleStrategy;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.lifecycle.StartableLifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Controls the running of a Diffusion server: loads its configuration,
 * checks the licence, then creates the server's components in a container
 * and starts them. Also the server's management bean.
 */
public final class DiffusionController implements Shutdown, DiffusionControllerMXBean {

    /**
     * Most messages here are passed as upper-case keys with their arguments after them; the quorum
     * listener in addSessionReplication passes a format string instead.
     */
    private static final Logger LOG = I18nLogger.getLogger(DiffusionController.class);

    /**
     * JMX name of the platform's operating system bean, which usedSize reads for the swap and
     * physical memory figures.
     */
    private static final String OS_BEAN_NAME = "java.lang:type=OperatingSystem";

    /**
     * Type under which start registers this controller as a bean and shutdown unregisters it; the
     * two uses must stay the same.
     */
    private static final String MBEAN_TYPE = "Server";

    private final BootstrapConfig theBootstrapConfig;
    private final ServerMode theMode;
    private final ExitManager theExitManager;
    /**
     * A copy of the constructor's map, so changes the caller makes to its own map afterwards do
     * not affect which implementations start uses.
     */
    private final Map<Class<?>, Class<?>> thePicoOverrides;
    private final ServerConfigImpl theServerConfig;
    private final XmlConfigurationLoaderImpl theConfigurationLoader;
    /**
     * Created once per controller; it is registered in the container and read by start's log line
     * and by getRelease and getBuildDate.
     */
    private final ProductManifest theManifest = new ProductManifestImpl();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread, even while changeState
     * iterates over a snapshot of them.
     */
    private final List<LifecycleListener> theListeners = new CopyOnWriteArrayList<>();

    /**
     * Written only by changeState, under the lock of start or shutdown; it is volatile so
     * isStarted, isStopped and the other unlocked readers see the latest value.
     */
    private volatile State theState = State.INITIAL;
    /**
     * Null until start assigns it, which happens before any component is registered; component()
     * reads it once per call.
     */
    private volatile MutablePicoContainer theContainer;
    /**
     * Set by the Hazelcast adapter of addSessionReplication when a component first needs the node,
     * and null otherwise; shutdown shuts the node down only if it is set.
     */
    private volatile HazelcastInstance theHazelcast;
    /**
     * Milliseconds since the epoch at which start began, or 0 before that; getUptimeMillis and
     * getStartDate depend on that 0.
     */
    private volatile long theStartTime;

    /**
     * Constructor. Loads the server configuration from the configuration
     * directory; it can be changed until the server is started.
     *
     * @param bootstrapConfig the bootstrap configuration
     * @param mode whether the server is embedded or standalone
     * @param exitManager manages exits of a standalone server
     * @param picoOverrides component implementations to use in place of the
     *        standard ones
     * @throws ConfigException if the configuration is missing or invalid
     */
    public DiffusionController(
        BootstrapConfig bootstrapConfig,
        ServerMode mode,
        ExitManager exitManager,
        Map<Class<?>, Class<?>> picoOverrides) throws ConfigException {

        // All four arguments are kept before the configuration is read, but only the overrides are
        // copied.
        theBootstrapConfig = bootstrapConfig;
        theMode = mode;
        theExitManager = exitManager;
        thePicoOverrides = new HashMap<>(picoOverrides);

        // The configuration starts empty and is filled by ApplyConfiguration below; a
        // ConfigException there propagates out, so no controller is created from bad
        // configuration.
        theServerConfig = new ServerConfigImpl();
        // The loader is given this class's class loader, the same loader that start later
        // registers as a component.
        theConfigurationLoader =
            new XmlConfigurationLoaderImpl(bootstrapConfig, DiffusionController.class.getClassLoader());
        // configureServer writes the loaded settings into theServerConfig, given the bootstrap
        // properties; the object stays mutable until start validates it against the licence.
        new ApplyConfiguration(theConfigurationLoader)
            .configureServer(theServerConfig, bootstrapConfig.getProperties());
    }

    /**
     * @return the server configuration
     */
    public ServerConfig getServerConfig() {
        // Returns the same object that start registers and validates, not a copy.
        return theServerConfig;
    }

    /**
     * @return true if the server has been started and not yet stopped
     */
    public boolean isStarted() {
        // True only from the end of a successful start until shutdown begins; STARTING and
        // STOPPING count as neither started nor stopped.
        return theState == State.STARTED;
    }

    /**
     * @return true if the server has been stopped
     */
    public boolean isStopped() {
        // Stays true once set, because start accepts only INITIAL, so a stopped controller cannot
        // be started again.
        return theState == State.STOPPED;
    }

    /**
     * @param listener to be told of state changes
     */
    public void addLifecycleListener(LifecycleListener listener) {
        // A listener hears only the changes made after it is added, not the current state.
        theListeners.add(listener);
    }

    /**
     * @param listener no longer to be told of state changes
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        theListeners.remove(listener);
    }

    /**
     * Starts the server. The licence is loaded and checked before any other
     * component is created; a failed check ends the start.
     *
     * @throws Exception if the server fails to start
     */
    public synchronized void start() throws Exception {
        // Only INITIAL may start. A second start, or a start after shutdown, throws; shutdown
        // leaves STOPPED even when it is called from INITIAL, and a start that failed leaves
        // STARTING, so retrying that start throws too.
        if (theState != State.INITIAL) {
            throw new IllegalStateException("Server has already been started");
        }
        // Listeners hear STARTING before any component exists; if a later step throws, the state
        // stays STARTING and shutdown can still tear down whatever was built.
        changeState(State.STARTING);
        // Recorded before the components are created, so the uptime includes the time start itself
        // takes.
        theStartTime = System.currentTimeMillis();
        // The manifest's product name and release are the arguments of the starting message.
        LOG.info("DIFFUSION_SERVER_STARTING", theManifest.getProductName(), theManifest.getReleaseString());

        // A single monitor shared by both lifecycle strategies; NullComponentMonitor reports
        // nothing.
        final NullComponentMonitor monitor = new NullComponentMonitor();
        // Caching makes each registered component one shared instance, built on first lookup. The
        // composite strategy drives both Startable start and stop and the @PostConstruct and
        // @PreDestroy methods, and the null parent means no outer container is searched. The
        // wrapper is handed the override map.
        final MutablePicoContainer container = new OverriddenPicoContainer(
            new DefaultPicoContainer(
                new Caching(),
                new CompositeLifecycleStrategy(
                    new StartableLifecycleStrategy(monitor),
                    new JavaEE5LifecycleStrategy(monitor)),
                null),
            thePicoOverrides);
        // Assigned before any registration, because getLicence, a few lines below, finds the
        // loader through component(), which reads this field.
        theContainer = container;

        // Adding an instance registers it under its own class, so components can ask by type for
        // the controller, the bootstrap configuration, the mode, the exit manager, the manifest
        // and the configuration sections. LicenceLoaderImpl is registered as a class and built by
        // the lookup that follows.
        container
            .addComponent(this)
            .addComponent(theBootstrapConfig)
            .addComponent(theMode)
            .addComponent(theExitManager)
            .addComponent(theManifest)
            .addComponent(theServerConfig)
            .addComponent(theConfigurationLoader)
            .addComponent(theServerConfig.getThreads())
            .addComponent(theServerConfig.getManagement())
            .addComponent(theServerConfig.getStatistics())
            .addComponent(LicenceLoaderImpl.class);

        // The licence is loaded and verified here, before anything else is created
        container.getComponent(LicenceLoader.class);
        // The components below query the licence that passed the check
        final LicenceQuery licence = getLicence();
        // getLicence gives null when the loader is not a LicenceLoaderImpl. The key here is the
        // LicenceQuery interface, so every component that asks for that type receives this one
        // instance.
        container.addComponent(LicenceQuery.class, licence);
        // Fills in the default queues, inbound thread pool and connectors, and fits the multiplexers to the licence
        theServerConfig.validate(licence);

        // From here on most registrations are classes; nothing is built until a lookup in start,
        // or container.start, first needs it.
        container
            .addComponent(BackgroundThreadPoolImpl.class)
            .addComponent(ExecutionPoolManager.class)
            .addComponent(ServerThreadPoolManager.class)
            .addComponent(LicenceMonitor.class);

        // Configuration read by the components below
        container
            .addComponent(theServerConfig.getSecurity())
            .addComponent(theServerConfig.getSecurity().getSystemAuthenticationHandler())
            .addComponent(theServerConfig.getGeoIp())
            .addComponent(theServerConfig.getStatistics().getClientStatistics())
            .addComponent(theServerConfig.getQueues());

        // Directories, security and system authentication stores
        container
            .addComponent(DirectoriesImpl.class)
            .addComponent(PasswordSchemesImpl.class)
            .addComponent(SecurityStoreImpl.class)
            .addComponent(SystemAuthenticationStoreImpl.class)
            .addComponent(DefaultRolesImpl.class)
            .addComponent(SecurityServicesImpl.class);

        // Timeouts, buffers and parsers
        container
            .addComponent(ThreadTimeoutSupervisor.class)
            .addComponent(ServerByteBufferPoolImpl.class)
            .addComponent(CborIndexCacheImpl.class)
            .addComponent(JSONPatcherImpl.class)
            .addComponent(TimeSeriesRangeParserImpl.class)
            .addComponent(ServerTopicSelectorParserImpl.class);

        // The session client's global components (data types among them) for the sessions this server opens
        // to other servers: they run on the server's multiplexers without flow control and route topics by
        // connection type; they use the server's topic selector parser, registered above. The client API in
        // this JVM uses them too.
        SessionGlobals.set(SessionGlobalsImpl.createServerSessionGlobals(
            container,
            sessionContainer -> sessionContainer.addAdapter(TopicRoutingProvider.INSTANCE)));
        container.addComponent(NoFlowControlBuilder.class);

        // Topic tree, delayed operations, topic metrics and removal policies
        container
            .addComponent(TopicTreeImpl.class)
            .addComponent(TopicIdGeneratorImpl.class)
            .addComponent(ApplyDelayedOperations.class)
            .addComponent(DelayStoreImpl.class)
            .addComponent(TopicMetricsImpl.class)
            .addComponent(TopicMetricCollectorIndexImpl.class)
            .addComponent(TopicRemovalPolicyServicesImpl.class)
            .addComponent(InternalTopicSpecificationFactoryImpl.class)
            .addComponent(ConstraintEvaluator.class)
            .addComponent(ConditionalUpdaterImpl.class);

        // Topic views
        container
            .addComponent(TopicViewStore.class)
            .addComponent(TopicViewParserImpl.class)
            .addComponent(TopicViewEvaluationContextFactoryImpl.class)
            .addComponent(ReferenceSourceMappingsImpl.class)
            .addComponent(TopicViewEvaluationImpl.class)
            .addComponent(TopicViewPersistenceSerialiser.class);

        // Session trees, sessions and their events
        container
            .addComponent(BranchMappingTreeImpl.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(SessionIdGeneratorImpl.class)
            .addComponent(SessionTokenGeneratorImpl.class)
            .addComponent(SessionEventNotifiersImpl.class)
            .addComponent(SessionEventSenderFactoriesImpl.class)
            .addComponent(SessionPropertiesListenerRegistryImpl.class)
            .addComponent(NullClientControlClusteringStrategies.class)
            .addComponent(GeoIPManagerImpl.class)
            .addComponent(ServerConnectionValidator.class)
            .addComponent(SessionCountsImpl.class)
            .addComponent(SessionCountsServiceImpl.class)
            .addComponent(SessionCountsImpl.MBean.class)
            .addComponent(ClientSessionsImpl.class)
            .addComponent(ClientServicesImpl.class)
            .addComponent(ServerSessionLocksImpl.class)
            .addComponent(SessionLockQueriesImpl.class)
            .addComponent(FixedSessionPropertiesGenerator.class)
            .addComponent(ConnectionLicenseChecksImpl.class)
            .addComponent(ServerMessageQueueConfiguration.class)
            .addComponent(ConflatingMessageQueueFactory.class)
            .addComponent(LocalMQTTSessionTakeOver.class);
        // The same flag is read again after the client manager is registered, where
        // addClusterPeers puts the cluster peer layer on top of what addSessionReplication adds
        // here.
        if (theServerConfig.getReplication().getSessionReplication().isEnabled()) {
            addSessionReplication(container);
        }
        else {
            // Without replication, the strategy, peer session manager and handler routing registry
            // are their disabled or null forms, and commands go through the local service router.
            container
                .addComponent(DisabledSessionReplicationStrategy.class)
                .addComponent(DisabledClusterPeerSessionManager.class)
                .addComponent(NullClusterHandlerRoutingRegistry.class)
                .addComponent(LocalServiceRouter.class);
        }

        // Authorisation
        container
            .addComponent(PermissionIndexesImpl.class)
            .addAdapter(new LoggingAuthorisationProvider());

        // Metrics and JMX values
        container
            .addComponent(new CollectorRegistry())
            .addComponent(PrometheusMetricsServicesImpl.class)
            .addComponent(GetMetricsService.class)
            .addComponent(DiffusionMetricRegistryImpl.class)
            .addComponent(MetricRegistryExports.class)
            .addComponent(ServerMetricsSupplier.class)
            .addComponent(MetricRegistryListenerService.class)
            .addComponent(GetServerMetricsService.class)
            .addComponent(MeasuredEntityClassMetricsCollator.class)
            .addComponent(MetricsServicesImpl.class)
            .addComponent(GetMeasuredEntityClassMetricsService.class)
            .addComponent(JmxServicesImpl.class)
            .addComponent(FetchJmxValuesService.class)
            .addComponent(MBeanExportsImpl.class)
            .addComponent(SessionMetricsImpl.class)
            .addComponent(NetworkStatisticsCollectorImpl.class)
            .addComponent(ServerStatisticsCollectorImpl.class);

        // Selectors
        container
            .addComponent(theServerConfig.getSelectorThreadPools())
            .addComponent(LockFreeSelectorFactory.class)
            .addComponent(SelectorPoolManager.class);

        // Persistence and messaging
        container
            .addComponent(FileDiagnosticLoggerImpl.class)
            .addComponent(PersistenceCompacterFactoryImpl.class)
            .addComponent(MessageServicesImpl.class);

        // Service definitions, command serialisers and the services that carry them
        container
            .addComponent(StandardServices.class)
            .addComponent(MetadataContextServerImpl.class)
            .addComponent(CommandSerialisers.class)
            .addComponent(OneWayServiceLocatorImpl.class)
            .addComponent(SessionEventServicesImpl.class)
            .addComponent(ChainBuilder.createPlasticClassPool(DiffusionController.class.getClassLoader()))
            .addComponent(SubscriptionFiltersImpl.class);

        // Control registry and authentication
        container
            .addComponent(SystemTimeSource.class)
            .addComponent(ControlRegistryImpl.class)
            .addComponent(RoundRobinLoadBalancer.class)
            .addComponent(ClientAuthenticatorFactoryImpl.class)
            .addComponent(DiffusionController.class.getClassLoader())
            .addComponent(ApplicationContainerImpl.class)
            .addComponent(theServerConfig.getHooks())
            .addComponent(HookRunner.class)
            .addAdapter(new AuthenticationManagerProvider());

        // Management, statistics and the multiplexer
        container
            .addComponent(ManagementServiceImpl.class)
            .addComponent(StatisticsServiceImpl.class)
            .addComponent(MultiplexerManagerImpl.class);

        // Readiness conditions and the topic recovery log: topics go to file only where persistence is enabled
        container
            .addComponent(ReadinessConditionsImpl.class)
            .addComponent(FileRecordFactoriesImpl.class)
            .addComponent(FileRecoveryLogger.class);
        // FileRecoveryLogger, registered just above for every server, is removed again by
        // addClusterPeers when session replication is enabled.
        if (theServerConfig.getPersistence().isEnabled()) {
            // These take the place of the NullFileLogger of the other branch, so exactly one of
            // FileLoggerImpl and NullFileLogger is registered.
            container
                .addComponent(PersistenceFileStoreImpl.class)
                .addComponent(FileLoggerImpl.class)
                .addComponent(FilePersistenceManagerImpl.class);
        }
        else {
            container.addComponent(NullFileLogger.class);
            // Without persistence to restore first, the removal policies are monitored from the start
            container.addComponent(TopicRemovalManagerStarter.class);
        }

        // Topic context, factory, removal and the topic manager
        container
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(TopicRemovalDownstreamChecksImpl.class)
            .addComponent(TopicRemovalManagerImpl.class)
            .addComponent(TopicManagerImpl.class)
            .addComponent(TopicRemovalServicesImpl.class);

        // Metric alerts, metric collectors, topic views and branch mapping tables with their file stores
        container
            .addComponent(MetricAlertPersistenceSerialiser.class)
            .addComponent(MetricAlertFileStoreImpl.class)
            .addComponent(MetricAlertServicesImpl.class)
            .addComponent(MetricAlertEvaluator.class)
            .addComponent(SessionMetricCollectorPersistenceSerialiser.class)
            .addComponent(SessionMetricCollectorFileStoreImpl.class)
            .addComponent(SessionMetricCollectorMatcherImpl.class)
            .addComponent(TopicMetricCollectorPersistenceSerialiser.class)
            .addComponent(TopicMetricCollectorFileStoreImpl.class)
            .addComponent(TopicMetricCollectorMatcherImpl.class)
            .addComponent(MetricCollectorsMXBeanImpl.class)
            .addComponent(TopicViewFileStoreImpl.class)
            .addComponent(TopicViewServicesImpl.class)
            .addComponent(BranchMappingTablePersistenceSerialiser.class)
            .addComponent(BranchMappingTableFileStoreImpl.class)
            .addComponent(BranchMappingTableServicesImpl.class);

        // The web server manager, through which the connectors load their web servers
        container
            .addComponent(MessageFromClientParser.class)
            .addComponent(WebServerManagerImpl.class);

        // Remote servers: their definitions in a file store, the links to them and the topics and views they
        // supply; the fan-out connections of the configuration
        container
            .addComponent(ProtocolNegotiatorImpl.class)
            .addComponent(RemoteServerManagerImpl.class)
            .addComponent(RemoteServerPersistenceSerialiser.class)
            .addComponent(RemoteServerFileStoreImpl.class)
            .addComponent(RemoteServerServicesImpl.class)
            .addComponent(RemoteServerTopicManagerFactoryImpl.class)
            .addComponent(RemoteTopicViewManagementImpl.class)
            .addComponent(FanOutManagerImpl.class);

        // Service wiring, missing topic notification, MQTT topic updates and the action journal for the sessions
        // of the client manager
        container
            .addComponent(StickyLoadBalancerPool.class)
            .addComponent(ServiceMetricsImpl.class)
            .addComponent(ServiceWiringFactoryImpl.class)
            .addComponent(MissingTopicNotifierFactoryImpl.class)
            .addComponent(MQTTTopicUpdateServicesImpl.class)
            .addComponent(MQTTTopicUpdateRouterImpl.class)
            .addAdapter(new ActionJournalingStatusRepositoryProvider(
                theServerConfig.getJournal(),
                container.getComponent(Directories.class)))
            .addAdapter(new JournableActionRegistryProvider())
            .addAdapter(new ActionJournalerProvider(theServerConfig.getJournal()))
            .addComponent(ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION);

        // Usage: a server licensed as a usage collector collects the usage snapshots of its providers
        if (licence.getUsageType() == UsageType.USAGE_COLLECTOR) {
            // A collector keeps its usage data through a file system store and a manager adapter
            // built from the licence's usage configuration, and it gets its own ServerStopwatch.
            container
                .addComponent(new ServerStopwatch())
                .addComponent(UsageCollectorFileSystemImpl.class)
                .addAdapter(new UsageCollectorManagerProviderAdapter(
                    new UsageCollectorConfig(licence.getUsageConfiguration())))
                .addComponent(UsageManagerStarter.class);
        }
        else {
            // Registered both for providers and for servers with neither usage type, so a
            // collector manager of some kind is present in every case.
            container.addComponent(NullUsageCollectorManagerImpl.class);
            // A server licensed as a usage provider sends its usage snapshots to its collectors; the starter
            // is given the provider's manager, as the null collector manager is a usage manager too
            if (licence.getUsageType() == UsageType.USAGE_PROVIDER) {
                // A single provider configuration, built from the licence, feeds both the link
                // adapter and the provider manager adapter below.
                final com.dortaria.diffusion.usage.config.UsageProviderConfig usageProviderConfig =
                    new com.dortaria.diffusion.usage.config.UsageProviderConfig(licence.getUsageConfiguration());
                // ServerStopwatch is registered as an instance in both usage branches; a server
                // with neither usage type gets none.
                container
                    .addComponent(new ServerStopwatch())
                    .addAdapter(new com.dortaria.diffusion.usage.provider.UsageProviderLinkProviderAdapter(
                        usageProviderConfig))
                    .addComponent(com.dortaria.diffusion.usage.provider.UsageProviderLinkStarter.class)
                    .addAdapter(new com.dortaria.diffusion.usage.manager.UsageProviderManagerProviderAdapter(
                        usageProviderConfig))
                    .addComponent(UsageManagerStarter.class, UsageManagerStarter.class,
                        new org.picocontainer.parameters.ComponentParameter(
                            com.dortaria.diffusion.usage.manager.UsageProviderManager.class));
            }
        }

        // The services the server offers its sessions, their message handler and the client manager; the
        // connector manager that hands it the accepted connections (container.start() starts the multiplexers
        // before the connectors accept); the links this server opens to primary servers through the connectors
        container
            .addComponent(GatewayClientSessionsImpl.class)
            .addComponent(GatewayServicesImpl.class)
            .addComponent(ServiceImplementations.class, ServiceImplementations.class, new ConstantParameter(container))
            .addAdapter(new ServiceMessageHandlerProvider())
            .addComponent(ClientFactory.class)
            .addComponent(ClientManagerImpl.class)
            .addComponent(ConnectorManagerImpl.class)
            .addComponent(ReversePrimaryConnectorImpl.class)
            .addComponent(RemoteServerPrimaryLinkManagerImpl.class);
        // Runs after the client manager, the connectors and the links are registered, because it
        // removes and replaces components registered earlier in start.
        if (theServerConfig.getReplication().getSessionReplication().isEnabled()) {
            // The node is created inside this call, by its lookup of HazelcastInstance, so it
            // exists before container.start below.
            addClusterPeers(container);
        }

        // The REST services of the configured web servers; their gateway services come from the service
        // implementations registered above, their authentication from the authentication manager, with the
        // cluster's components where the cluster peer layer replaced the local ones
        RestServiceController.configureRestServices(container);

        // Set after construction: these close the cycles between the topic manager and the components it uses
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        // Each setter below takes components that are looked up here, which builds them and their
        // dependencies now, before container.start.
        container.getComponent(ApplyDelayedOperations.class).setDelayedTopicServices(topicManager);
        container.getComponent(TopicRemovalManagerImpl.class)
            .setTopicRemovalServices(container.getComponent(TopicRemovalServicesImpl.class));
        container.getComponent(TopicViewEvaluationImpl.class).setServices(
            topicManager,
            container.getComponent(TopicViewServicesImpl.class),
            container.getComponent(RemoteTopicViewManagementImpl.class));
        // The remote server manager hands the primary initiator definitions to the primary link manager
        container.getComponent(RemoteServerManagerImpl.class)
            .setPrimaryLinkManager(container.getComponent(RemoteServerPrimaryLinkManagerImpl.class));
        // The permission checks of the server's services go through the security store's roles
        AccessControl.injectAuthorisation(container.getComponent(Authorisation.class));
        // A change of the security store's permissions re-evaluates the sessions' subscriptions
        container.getComponent(PermissionIndexes.class).addListener((script, oldModel, oldIndexes, newModel, newIndexes) ->
            container.getComponent(MultiplexerManager.class)
                .broadcast(state -> state.reevaluateSubscriptions(path -> true)));

        // Starts the lifecycle components and builds everything they need. If this throws, the
        // shutdown handler below is not registered and the state stays STARTING.
        container.start();
        // Registered only after a successful start; the handler is this controller, whose shutdown
        // returns at once if a stop has already begun.
        theExitManager.registerShutdownHandler(this);

        // Null when the container has no management service; neither bean is registered then.
        final ManagementService management = container.getComponent(ManagementService.class);
        if (management != null) {
            // Registered under MBEAN_TYPE, the same type that shutdown unregisters.
            management.register(this, DiffusionControllerMXBean.class, MBEAN_TYPE);
            // The session counts bean registered earlier goes under the type Stats with the name
            // Client Stats.
            management.register(
                container.getComponent(SessionCountsImpl.MBean.class), ClientConnectionStatisticsMXBean.class,
                "Stats", "Client Stats");
        }

        // STARTED is announced last, after the container has started and the beans are registered,
        // so isStarted is true only from here.
        changeState(State.STARTED);
        // Logged only after every listener has heard STARTED.
        LOG.info("DIFFUSION_SERVER_STARTED");
    }

    @Override
    public synchronized void shutdown(String reason, String initiator) {
        // Repeated calls return here, including the one made by the exit manager after
        // stopController. A call in INITIAL or STARTING carries on and tears down whatever exists.
        if (theState == State.STOPPING || theState == State.STOPPED) {
            return;
        }
        // STOPPING is set before teardown, so a concurrent caller waiting on the lock returns at
        // the check above once it gets in.
        changeState(State.STOPPING);
        LOG.warn("DIFFUSION_STOPPING", reason, initiator);

        // Null when shutdown comes before start; then only the state changes and the log lines
        // remain.
        final MutablePicoContainer container = theContainer;
        if (container != null) {
            // The controller's bean is unregistered while the management service is still running,
            // before the container stops.
            final ManagementService management = container.getComponent(ManagementService.class);
            if (management != null) {
                management.unregister(MBEAN_TYPE);
            }
            try {
                // A container that never started, as when start failed before container.start, is
                // only disposed.
                if (container.getLifecycleState().isStarted()) {
                    container.stop();
                }
            }
            finally {
                // Disposal runs even if stopping throws.
                container.dispose();
            }
        }
        // Set only if some component asked for the node; it is shut down after the container, once
        // the components have stopped.
        final HazelcastInstance hazelcast = theHazelcast;
        if (hazelcast != null) {
            hazelcast.shutdown();
        }

        changeState(State.STOPPED);
        LOG.warn("DIFFUSION_STOPPED");
    }

    /**
     * Registers session replication over a Hazelcast node in place of the
     * disabled replication strategy. The node is configured by the
     * registered configurators and started when first needed.
     */
    private void addSessionReplication(MutablePicoContainer container) {
        // The replication configuration and connector come first. The quorum listener is an
        // instance that only logs the threshold, the presence flag and the current members of each
        // event. The configurators are classes that the node adapter gathers by type.
        container
            .addComponent(theServerConfig.getReplication())
            .addComponent(ConfiguredReplicationConnector.class)
            .addComponent(
                SplitBrainProtectionListener.class,
                (SplitBrainProtectionListener) event -> LOG.warn(
                    "Cluster quorum of {} present: {}, members {}",
                    event.getThreshold(),
                    event.isPresent(),
                    event.getCurrentMembers()))
            .addComponent(MemberAttributesConfigurator.class)
            .addComponent(SessionReplicationSerialisersConfigurator.class)
            .addComponent(QuorumConfigurator.class)
            .addComponent(PartitionLogMapConfigurator.class)
            .addComponent(CredentialsMapConfigurator.class)
            .addComponent(PartitionLogSerialisersConfigurator.class)
            .addComponent(DelegatingMigrationListener.class)
            .addComponent(MigrationListenerConfigurator.class);

        // The node is configured and started when a component first needs it: by then the dependencies of
        // every configurator are registered
        container
            .addAdapter(new AbstractAdapter<HazelcastInstance>(HazelcastInstance.class, HazelcastInstance.class) {
                // Synchronized on the adapter, so two threads asking at once share one node; the
                // first request builds it, and later ones return the stored field.
                @Override
                public synchronized HazelcastInstance getComponentInstance(PicoContainer components, Type into) {
                    if (theHazelcast == null) {
                        // Config.load() supplies the base configuration that each registered
                        // configurator then changes in place.
                        final Config hazelcastConfig = Config.load();
                        // The node is shut down with the server, not by Hazelcast's own hook
                        hazelcastConfig.setProperty("hazelcast.shutdownhook.enabled", "false");
                        // Every component of type HazelcastConfigurator is built here, on the
                        // first request, and applied to the same Config before the node exists.
                        for (HazelcastConfigurator configurator :
                            components.getComponents(HazelcastConfigurator.class)) {
                            configurator.configureNode(hazelcastConfig);
                        }
                        // Creating the instance starts a member with the finished configuration.
                        // The field is set only after this succeeds, so a failure leaves it null
                        // and a later request tries again.
                        theHazelcast = Hazelcast.newHazelcastInstance(hazelcastConfig);
                    }
                    return theHazelcast;
                }

                // Does nothing, because the adapter looks up its dependencies only inside
                // getComponentInstance.
                @Override
                public void verify(PicoContainer components) {
                }

                @Override
                public String getDescriptor() {
                    // Name by which the container describes this adapter.
                    return "HazelcastNode";
                }
            })
            .addComponent(ClusterMember.class, HazelcastClusterMember.class, new ComponentParameter(HazelcastInstance.class))
            .addComponent(HzClusterService.class)
            .addComponent(OversizeForQuorumListener.class)
            .addComponent(ClusterSessionToServerMappingImpl.class)
            .addComponent(HzGlobalSessionLocks.class)
            .addComponent(EnabledSessionReplicationStrategy.class);

        // Partition ownership, the outbound replication streams and the credentials and configuration of the
        // sessions between the members; the rest of the cluster peer layer is added by addClusterPeers
        container
            .addComponent(PartitionOwnersImpl.class)
            .addComponent(PartitionKeys.class)
            .addComponent(TopicPartitioningImpl.class)
            .addComponent(RemoteEphemeralPortsImpl.class)
            .addComponent(OutboundReplicationStreamsImpl.class)
            .addComponent(HazelcastClusterPeerCredentialsManager.class)
            .addComponent(ClusterPeerSessionLifecycleFactoryImpl.class)
            .addComponent(OutboundClusterPeerServerConfiguration.class)
            .addComponent(CompactionFailureHandlerImpl.class)
            .addComponent(Partition0Ready.class)
            .addComponent(RemoteServerClusteringImpl.class)
            .addComponent(ReplicationStreamBroadcasterImpl.class);
    }

    /**
     * Registers the cluster peer layer of session replication, in place of the
     * local components it replaces: the claims, logs and recovery of the
     * partitions, the cluster services of the objects replicated through
     * partition 0, the routing of commands to the owners of their partitions
     * and the sessions between the members. With topic replication enabled,
     * topics of the replicated paths are logged to their partitions and
     * replicated to every member.
     */
    private void addClusterPeers(MutablePicoContainer container) {
        // Read from the same replication configuration as the session replication flag that led to
        // this method.
        final TopicReplicationConfig topicReplication = theServerConfig.getReplication().getTopicReplication();
        // topics chooses, for each pair of variants below, the topic replication one over the
        // basic one, and decides whether topics, removal, conditional updates and MQTT publishes
        // get replicated forms. The supplier lambdas in this method look up their target only when
        // called, so whatever takes a supplier can be built before the target. The restorer's last
        // argument collects every registered SerialisedObjectClusterServices; its false flag means
        // an empty collection does not satisfy it.
        final boolean topics = topicReplication.isEnabled();

        // Partition claims, logs and recovery
        container
            .addComponent(
                PartitionClaimer.PartitionClaimerSupplier.class,
                (PartitionClaimer.PartitionClaimerSupplier) () -> container.getComponent(PartitionClaimer.class))
            .addComponent(PartitionLogOperationsImpl.class)
            .addComponent(PartitionClaimerImpl.class)
            .addComponent(PartitionMigrationWatcher.class)
            .addComponent(topics ? TopicReplicationRecoverPartition.class : BasicRecoverPartition.class)
            .addComponent(
                SerialisedObjectRestorerImpl.class,
                SerialisedObjectRestorerImpl.class,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                new CollectionComponentParameter(SerialisedObjectClusterServices.class, false));
        // start registered FileRecoveryLogger for every server; here it is removed and replaced by
        // the recovery logger that topics selects.
        container.removeComponent(FileRecoveryLogger.class);
        container.addComponent(topics ? TopicRecoveryLogger.class : BasicRecoveryLogger.class);
        if (topics) {
            // Topic replication adds its configuration, the replicated paths and the cluster topic
            // specifications as components.
            container
                .addComponent(topicReplication)
                .addComponent(EnabledReplicationPaths.class)
                .addComponent(ClusterTopicSpecifications.class);
            // Registered only when no component of type PersistenceConfig is present already;
            // start itself registers none.
            if (container.getComponent(PersistenceConfig.class) == null) {
                container.addComponent(theServerConfig.getPersistence());
            }
            // Each local class is removed before its replication counterpart is added in its
            // place.
            container.removeComponent(TopicManagerImpl.class);
            container.addComponent(ReplicationTopicManagerImpl.class);
            container.removeComponent(TopicRemovalServicesImpl.class);
            container.addComponent(ReplicationTopicRemovalServices.class);
        }

        // The cluster services of the objects replicated through partition 0, which replace the local services
        // of security, remote servers, branch mapping tables, metric collectors, session events, topic views and
        // metric alerts
        container.removeComponent(SessionMetricCollectorMatcherImpl.class);
        container.removeComponent(TopicMetricCollectorMatcherImpl.class);
        container.removeComponent(SecurityServicesImpl.class);
        container.removeComponent(RemoteServerServicesImpl.class);
        container.removeComponent(BranchMappingTableServicesImpl.class);
        container.removeComponent(SessionEventServicesImpl.class);
        // TopicViewServices and MetricAlertServices are bound by interface key to their
        // replication implementations, while the local implementations that start registered stay
        // under their class keys. The gateway gains a persistence serialiser and replication
        // services alongside the local GatewayServicesImpl.
        container
            .addComponent(ReplicationSecurityServicesImpl.class)
            .addComponent(ReplicationRemoteServerServicesImpl.class)
            .addComponent(ReplicationBranchMappingTableServicesImpl.class)
            .addComponent(TopicViewServices.class, ReplicationTopicViewServicesImpl.class)
            .addComponent(MetricAlertServices.class, ReplicationMetricAlertServicesImpl.class)
            .addComponent(GatewayClientPersistenceSerialiser.class)
            .addComponent(ReplicationGatewayServicesImpl.class)
            .addComponent(ReplicationSessionMetricCollectorServicesImpl.class)
            .addComponent(ReplicationTopicMetricCollectorServicesImpl.class)
            .addComponent(ReplicationSessionEventServicesImpl.class);

        // Routing to the owners of partitions, over the connections to the members
        container
            .addComponent(
                ClusterPeerConnectionManagerSupplier.class,
                (ClusterPeerConnectionManagerSupplier) () -> container.getComponent(ClusterPeerConnectionManager.class))
            .addComponent(ClusterHandlerRoutingRegistryImpl.class)
            .addComponent(HazelcastClusterRouting.class)
            .addComponent(PeerConnectionDispatcher.class)
            .addComponent(
                DispatchToPartitionOwnerSupplier.class,
                (DispatchToPartitionOwnerSupplier) () -> container.getComponent(PeerConnectionDispatcher.class))
            .addComponent(Partition0ServiceRouterImpl.class)
            .addComponent(topics ? TopicReplicationClusterServiceRouter.class : ReplicationClusterServiceRouter.class);

        // The services offered to the sessions of other members, and the sessions and connections between members
        if (topics) {
            // With topic replication, the peer connection command services are the topic
            // replication ones, joined by the forwarded MQTT publish service.
            container
                .addComponent(ForwardedMQTTPublishService.class)
                .addComponent(TopicReplicationClusterPeerConnectionCommandServices.class);
        }
        else {
            // The basic command services take an AdditionalServices; the lambda given here adds
            // nothing to the common registry or the services.
            container
                .addComponent(
                    BasicClusterPeerConnectionCommandServices.AdditionalServices.class,
                    (BasicClusterPeerConnectionCommandServices.AdditionalServices) (commonRegistry, services) -> { })
                .addComponent(BasicClusterPeerConnectionCommandServices.class);
        }
        // The fourth of the connection manager's seven arguments is fixed to the background thread
        // pool, and looking up ServerThreadPools to get it builds that component now, during
        // registration. The other six arguments are resolved by type.
        container
            .addComponent(ClusterPeerSessionManagerImpl.class)
            .addComponent(OutboundClusterPeerSessionFactoryImpl.class)
            .addComponent(
                ClusterPeerConnectionManagerImpl.class,
                ClusterPeerConnectionManagerImpl.class,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                new ConstantParameter(container.getComponent(ServerThreadPools.class).getBackgroundThreadPool()),
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT);

        // Metrics and JMX values of the other members: the cluster variants answer the sessions' requests over the
        // peer connections (handed to them below); metric alerts keep to this member's metrics, and
        // write an alert topic at a replicated path through the owner of its partition
        container.removeComponent(MetricAlertEvaluator.class);
        // The evaluator was removed above so that it can be registered again with its second
        // argument pinned, by key, to PrometheusMetricsServicesImpl, while the
        // PrometheusMetricsServices interface now resolves to the cluster variant. Its other six
        // arguments are resolved by type.
        container
            .addComponent(PrometheusMetricsServices.class, ClusterPrometheusMetricsServices.class)
            .addComponent(MetricsServices.class, ClusterMetricsServicesImpl.class)
            .addComponent(JmxServices.class, ClusterJmxServicesImpl.class)
            .addComponent(MetricAlertEvaluator.class, MetricAlertEvaluator.class, ComponentParameter.DEFAULT,
                new ComponentParameter(PrometheusMetricsServicesImpl.class), ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT, ComponentParameter.DEFAULT, ComponentParameter.DEFAULT,
                ComponentParameter.DEFAULT);
        if (topics) {
            // The replicated variants of the removal policies' monitors (the other members are asked for the
            // subscriptions and sessions of a replicated topic), conditional updates (the update streams of
            // replicated topics are routed to the owners of their partitions) and MQTT publishes (to replicated
            // paths, applied by the owners of their partitions)
            container.removeComponent(TopicRemovalManagerImpl.class);
            container.removeComponent(ConditionalUpdaterImpl.class);
            container.removeComponent(MQTTTopicUpdateRouterImpl.class);
            // The replicated removal manager receives its cluster checks after construction,
            // through setTopicRemovalChecks at the end of this method.
            container
                .addComponent(com.dortaria.diffusion.topics.removal.ReplicationTopicRemovalManagerImpl.class)
                .addComponent(com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl.class)
                .addComponent(
                    com.dortaria.diffusion.topics.update.registry.updaters.ReplicationConditionalUpdater.class)
                .addComponent(com.dortaria.diffusion.topic.mqtt.ReplicationMQTTTopicUpdateRouterImpl.class);
        }

        // Client control, messaging, control authentication and missing topic notification across the members, in
        // place of the local ones: a session that is not on this member is reached through the member that holds it,
        // and a message handler, authenticator or missing topic handler that is not on this member through a member
        // that has one
        container.removeComponent(NullClientControlClusteringStrategies.class);
        container.removeComponent(ClientServicesImpl.class);
        container.removeComponent(ClientAuthenticatorFactoryImpl.class);
        container.removeComponent(MissingTopicNotifierFactoryImpl.class);
        // ControlClientClusteringStrategiesImpl and ClusteringMessagingServices receive the peer
        // connection manager below, after construction, not through their constructors.
        container
            .addComponent(com.dortaria.diffusion.replication.missingtopics.ReplicationMissingTopicNotifierFactory.class)
            .addComponent(com.dortaria.diffusion.clustering.command.ControlClientClusteringStrategiesImpl.class)
            .addComponent(com.dortaria.diffusion.clients.impl.ReplicationClientServicesImpl.class)
            .addComponent(com.dortaria.diffusion.clustering.command.ClusteringMessagingServices.class)
            .addComponent(
                com.dortaria.diffusion.server.security.authentication.ReplicationClientAuthenticatorFactory.class);
        // From here on, components are built during registration, before container.start, so
        // everything they depend on has to be registered already.
        final ClusterHandlerRoutingRegistryImpl handlers = container.getComponent(ClusterHandlerRoutingRegistryImpl.class);
        // This lookup creates and starts the Hazelcast node through the adapter from
        // addSessionReplication; it applies only the configurators registered by now.
        handlers.setHazelcastInstance(container.getComponent(HazelcastInstance.class));
        // The local member is the HazelcastClusterMember built on that same node.
        handlers.setLocalClusterMember(container.getComponent(ClusterMember.class));
        // Built now, with the background pool fixed at registration; the same instance is handed
        // to each of the six components below.
        final ClusterPeerConnectionManager peerConnections = container.getComponent(ClusterPeerConnectionManager.class);
        container.getComponent(com.dortaria.diffusion.clustering.command.ControlClientClusteringStrategiesImpl.class)
            .setClusterPeerConnectionManager(peerConnections);
        container.getComponent(com.dortaria.diffusion.clustering.command.ClusteringMessagingServices.class)
            .setClusterPeerConnectionManager(peerConnections);
        container.getComponent(ReplicationSessionEventServicesImpl.class).setClusterPeerConnectionManager(peerConnections);
        container.getComponent(ClusterPrometheusMetricsServices.class).setClusterPeerConnectionManager(peerConnections);
        container.getComponent(ClusterMetricsServicesImpl.class).setClusterPeerConnectionManager(peerConnections);
        container.getComponent(ClusterJmxServicesImpl.class).setClusterPeerConnectionManager(peerConnections);

        if (topics) {
            // Replicated topics are removed by the owners of their partitions
            final PeerConnectionDispatcher dispatcher = container.getComponent(PeerConnectionDispatcher.class);
            // The same dispatcher fills both parameters of initialise.
            container.getComponent(ReplicationTopicRemovalServices.class).initialise(dispatcher, dispatcher);
            // Pairs the replicated removal manager with the cluster removal checks registered
            // earlier in this method.
            container.getComponent(com.dortaria.diffusion.topics.removal.ReplicationTopicRemovalManagerImpl.class)
                .setTopicRemovalChecks(container.getComponent(
                    com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl.class));
        }
    }

    private void changeState(State state) {
        // The state is set before the listeners run, so a listener that calls isStarted or
        // isStopped sees the new state.
        theState = state;
        // Listeners run in the order they were added, on the calling thread, while start or
        // shutdown holds the controller's lock.
        for (LifecycleListener listener : theListeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void stopController() {
        // No reason or initiator is given, so both reach the shutdown log message as null.
        stopController(null, null);
    }

    @Override
    public void stopController(String reason, String adminName) {
        shutdown(reason, adminName);
        // Reached on every call, even when shutdown returned early because a stop had already
        // begun.
        theExitManager.exitIfStandalone(ExitStatus.CLEAN_SHUTDOWN);
    }

    @Override
    public String getUptime() {
        // Formats the same millisecond figure that getUptimeMillis gives, so it reads as zero
        // before start.
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    @Override
    public long getUptimeMillis() {
        // 0 before start; otherwise the wall-clock milliseconds since start began, which keep
        // counting after shutdown. Started at 1,000 and read at 61,000, this gives 60,000.
        return theStartTime == 0 ? 0 : System.currentTimeMillis() - theStartTime;
    }

    @Override
    public Date getLicenseExpiryDate() {
        // Null before start, or when the loader is not a LicenceLoaderImpl.
        final LicenceQuery licence = getLicence();
        return licence == null ? null : Date.from(licence.getExpires());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getLicenseProperties() {
        final LicenceQuery licence = getLicence();
        // A new map is built on each call. Keys and values become text through String.valueOf, so
        // a null becomes the text null, and two keys with the same text leave only one entry.
        final Map<String, String> result = new HashMap<>();
        // With no licence, the map is returned empty, not null.
        if (licence != null) {
            ((Map<Object, Object>) licence.getProperties()).forEach(
                (key, value) -> result.put(String.valueOf(key), String.valueOf(value)));
        }
        return result;
    }

    private LicenceQuery getLicence() {
        // Found through component(), so this is null before start.
        final LicenceLoader loader = component(LicenceLoader.class);
        // Only LicenceLoaderImpl exposes the licence; any other LicenceLoader gives null.
        return loader instanceof LicenceLoaderImpl ? ((LicenceLoaderImpl) loader).getLicence() : null;
    }

    @Override
    @Deprecated
    public void checkLicense() {
        // Has no effect: the licence is checked by the licence monitor
    }

    @Override
    public long getFreeMemory() {
        // The free, maximum and total figures are the JVM heap's, in bytes, as Runtime reports
        // them, not the machine's; usedSize reads the operating system's figures.
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public String getRelease() {
        // The release string and the build date both come from the manifest this controller
        // creates.
        return theManifest.getReleaseString();
    }

    @Override
    public String getBuildDate() {
        return theManifest.getBuildDate();
    }

    @Override
    public String getUserDirectory() {
        // An unset property gives an empty string rather than null, here and in getUserName.
        final String result = System.getProperty("user.dir");
        return result == null ? "" : result;
    }

    @Override
    public String getUserName() {
        final String result = System.getProperty("user.name");
        return result == null ? "" : result;
    }

    @Override
    public String getTimeZone() {
        // The default zone's long display name in the default locale, so it follows any change to
        // either default.
        return TimeZone.getDefault().getDisplayName();
    }

    @Override
    public Date getStartDate() {
        // Before start this is the epoch, because theStartTime is still 0; each call returns a new
        // Date.
        return new Date(theStartTime);
    }

    @Override
    public long getStartDateMillis() {
        return theStartTime;
    }

    @Override
    public long getUsedSwapSpaceSize() {
        // Swap in use, in bytes: the total swap less the free swap, or -1 when either figure
        // cannot be read.
        return usedSize("TotalSwapSpaceSize", "FreeSwapSpaceSize");
    }

    @Override
    public long getUsedPhysicalMemorySize() {
        // Physical memory in use, worked out the same way as swap from the total and free
        // attributes.
        return usedSize("TotalPhysicalMemorySize", "FreePhysicalMemorySize");
    }

    /**
     * @return total minus free, read from the operating system bean, or -1
     *         if either cannot be read
     */
    private static long usedSize(String totalAttribute, String freeAttribute) {
        // Reads two attributes of the operating system bean on each call. The ObjectName is built
        // inside the try because its constructor can throw a subclass of JMException.
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            final ObjectName os = new ObjectName(OS_BEAN_NAME);
            // Each attribute is cast to Long before the subtraction; with a total of 16,000 and
            // 4,000 free, the result is 12,000.
            return (Long) server.getAttribute(os, totalAttribute) - (Long) server.getAttribute(os, freeAttribute);
        }
        catch (JMException ex) {
            // Any JMException is logged and turned into -1, a negative result that callers can
            // tell apart from a real size.
            LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
            return -1;
        }
    }

    @Override
    public long getNumberOfTopics() {
        // Also null before start, so the count is 0 then as well.
        final ServerTopicCount topics = component(ServerTopicCount.class);
        // A server without a topic tree hosts no topics
        return topics == null ? 0 : topics.getTopicCount();
    }

    @Override
    public Map<String, SessionLockBean> getSessionLocks() {
        // Null before start, or when no ServerSessionLocks is registered; an empty, unmodifiable
        // map is returned in that case.
        final ServerSessionLocks locks = component(ServerSessionLocks.class);
        if (locks == null) {
            return Collections.emptyMap();
        }
        // Otherwise a fresh map keyed by lock name, each holder turned into a LockAllocation made
        // of the session id as text and the lock's sequence.
        final Map<String, SessionLockBean> result = new HashMap<>();
        locks.getAllLockDetails().forEach(
            (name, details) -> result.put(
                name,
                new LockAllocation(String.valueOf(details.sessionId()), details.sequence())));
        return result;
    }

    private <T> T component(Class<T> type) {
        // The volatile field is read once, so the null check and the lookup use the same container
        // even if start assigns the field in between.
        final MutablePicoContainer container = theContainer;
        return container == null ? null : container.getComponent(type);
    }

    @Override
    public SessionLockBean getSessionLock(String lockName) {
        // Builds the whole lock map and picks one entry; the result is null before start, or when
        // no entry has that name.
        return getSessionLocks().get(lockName);
    }
}
