/*
 * Sets up the command services for cluster peer connections when topic replication is on, on top
 * of everything the basic peer services register. Most arguments are forwarded straight to the
 * superclass. A few (topicServices, repositoryRetriever, forwardedMQTTPublishService,
 * metricAlertEvaluator) are used only inside a registration lambda that is also handed to the
 * superclass. That lambda builds the topic-removal services, adds the MQTT forwarding and metric
 * alert append handlers, and registers them under ServerServices keys. The class adds no state of
 * its own.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServices;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.gateway.GatewayServices;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicRemovalService;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicsRemovalService;
import com.dortaria.diffusion.replication.topic.services.QueryClusterTopicRemovalStateService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.service.MetricAlertEvaluator;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.service.PrometheusMetricsServices;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topic.ReplicationTopicServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import net.jcip.annotations.Immutable;

/**
 * Variant of {@link BasicClusterPeerConnectionCommandServices}
 * When Topic Replication is in use then additional services that would otherwise be present only
 * for normal client sessions must also be made available for cluster peer connections.
 *
 */
@Immutable
public final class TopicReplicationClusterPeerConnectionCommandServices
        extends BasicClusterPeerConnectionCommandServices {

    /**
     * Create the services.
     */
    public TopicReplicationClusterPeerConnectionCommandServices(
            final SerialisationContext serialisers,
            final ServiceImplementations serviceRegistry,
            final ServiceDefinitionRegistry serviceDefinitions,
            final AuthenticationManager authenticationManager,
            final TopicServices topicServices,
            final TopicTree topicTree,
            final TopicRemovalContext repositoryRetriever,
            final ServerTopicSelectorParser parser,
            final SecurityServices securityServices,
            final TopicViewServices topicViewServices,
            final SessionMetricCollectorServices sessionMetrics,
            final TopicMetricCollectorServices topicMetricCollectorServices,
            final RemoteServerServices remoteServerServices,
            final GatewayServices gatewayServices,
            final BranchMappingTableServices branchMappingTableServices,
            final MissingTopicNotifierFactory missingTopicNotifierFactory,
            final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
            final ControlRegistry controlRegistry,
            final TimeoutSupervisor supervisor,
            final SessionIndex sessionIndex,
            final OneWayServiceLocator serviceLocator,
            final ServerConfig serverConfig,
            final ClientSessions clientSessions,
            final ForwardedMQTTPublishService forwardedMQTTPublishService,
            final MetricsServices metricsServices,
            final SessionIdGenerator sessionIdGenerator,
            final PrometheusMetricsServices prometheusMetricsServices,
            final ReplicationSessionEventServices sessionEventServices,
            final MetricAlertServices metricAlertServices,
            final JmxServicesImpl jmxServices,
            final MetricAlertEvaluator metricAlertEvaluator) {
        // The order of arguments here differs from this constructor's own parameter order. For
        // example, topicTree comes before missingTopicNotifierFactory and parser, and
        // clientSessions before serverConfig, so keep them matched to the superclass signature
        // when editing.
        super(serialisers,
                serviceRegistry,
                serviceDefinitions,
                authenticationManager,
                topicTree,
                missingTopicNotifierFactory,
                parser,
                securityServices,
                topicViewServices,
                sessionMetrics,
                topicMetricCollectorServices,
                remoteServerServices,
                gatewayServices,
                branchMappingTableServices,
                controlLoadBalancerPool,
                controlRegistry,
                supervisor,
                sessionIndex,
                serviceLocator,
                clientSessions,
                serverConfig,
                metricsServices,
                (commonRegistry, services) -> {
                    // The cast requires the TopicServices instance passed in to be a
                    // ReplicationTopicServices. Any other implementation makes the lambda fail
                    // with ClassCastException when it runs.
                    final ReplicationTopicServices replicationTopicServices =
                        (ReplicationTopicServices) topicServices;
                    // The same removal service instance is registered under the same key in both
                    // registries, so both see one shared object, not two copies.
                    final OwnedTopicsRemovalService ownedTopicsRemoval =
                        new OwnedTopicsRemovalService(
                            replicationTopicServices,
                            parser);
                    // services receives the peer-connection-specific registrations.
                    services.add(
                        ServerServices.OWNED_TOPICS_REMOVAL,
                        ownedTopicsRemoval);
                    // commonRegistry receives the same entry, so the handler is reachable through
                    // the shared registry too.
                    commonRegistry.add(
                        ServerServices.OWNED_TOPICS_REMOVAL,
                        ownedTopicsRemoval);

                    // Removal of a single owned topic needs only the replication topic services,
                    // unlike the multi-topic removal above, which also takes the selector parser.
                    final OwnedTopicRemovalService ownedTopicRemovalService =
                        new OwnedTopicRemovalService(replicationTopicServices);
                    // Registered under OWNED_TOPIC_REMOVAL, the singular key, which is distinct
                    // from OWNED_TOPICS_REMOVAL above.
                    services.add(
                        ServerServices.OWNED_TOPIC_REMOVAL,
                        ownedTopicRemovalService);
                    // Added to commonRegistry under the same key as in services.
                    commonRegistry.add(
                        ServerServices.OWNED_TOPIC_REMOVAL,
                        ownedTopicRemovalService);

                    // Answers removal-state queries from other members using the local topic tree
                    // and the removal context. This is the service that
                    // ClusterTopicRemovalChecksImpl sends QUERY_CLUSTER_TOPIC_REMOVAL_STATE
                    // requests to.
                    final QueryClusterTopicRemovalStateService queryRemovalState =
                        new QueryClusterTopicRemovalStateService(
                            topicTree,
                            repositoryRetriever);
                    // Registered in services under QUERY_CLUSTER_TOPIC_REMOVAL_STATE.
                    services.add(
                        ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE,
                        queryRemovalState);
                    // Added to commonRegistry as well, under the same key.
                    commonRegistry.add(
                        ServerServices.QUERY_CLUSTER_TOPIC_REMOVAL_STATE,
                        queryRemovalState);

                    // The MQTT forwarding service is supplied ready-made by the caller rather than
                    // built here.
                    services.add(
                        ServerServices.FORWARD_MQTT_PUBLISH,
                        forwardedMQTTPublishService);

                    // This goes into commonRegistry. The metric alert append handler that follows
                    // is added only to commonRegistry, not to services. Its future result is
                    // mapped to null, so callers learn only whether the write completed or failed.
                    commonRegistry.add(
                        ServerServices.FORWARD_MQTT_PUBLISH,
                        forwardedMQTTPublishService);

                    // Another member's metric alert sample, for an alert topic of a partition
                    // this member owns, written as the alert's principal
                    commonRegistry.add(
                        ServerServices.METRIC_ALERT_APPEND,
                        (session, request, callback) -> callback.bind(metricAlertEvaluator.write(
                            session, request.getPath(), request.getTopicSpecification(), request.getValue())
                            .thenApply(appended -> null)));
                },
                sessionIdGenerator,
                prometheusMetricsServices,
                sessionEventServices,
                metricAlertServices,
                jmxServices);
    }

}
