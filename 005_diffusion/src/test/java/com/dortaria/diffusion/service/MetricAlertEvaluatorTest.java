/*
 * Tests metric alert evaluation end to end over real session and topic metrics exported to a
 * Prometheus collector registry. Each test wires alert services, a metrics service and an
 * evaluator through `wire` or `start`, then calls `evaluate` directly and checks the alert topic
 * writes. The writes are recorded in `theWrites` by a dynamic-proxy `TopicServices` that decodes
 * each appended JSON value. Cluster behaviour is simulated with proxies for partition dispatch,
 * the partition 0 router, the replication logger and the multiplexer. Every proxy answers by
 * method name, and its arguments are read by position.
 */
package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.alerts.Protocol29MetricAlertSerialiser;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MetricRegistryExports;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorFileStore;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * A metric alert whose where condition holds for a sample of the server's metrics (here the
 * open sessions, which the session metrics register with the metric registry) writes its alert
 * topic; an alert with a disable until clause stays silent until that clause holds. An alert
 * set on a cluster member is logged to partition 0 and broadcast, and a member that recovers
 * partition 0 evaluates it.
 */
class MetricAlertEvaluatorTest {

    /**
     * Shared by the topic specification factory and by the append handler, which decodes the
     * appended bytes back to JSON text.
     */
    private static final DataTypesImpl DATA_TYPES = new DataTypesImpl();

    /** The alert topic writes, as "path type = value". */
    private final List<String> theWrites = new ArrayList<>();
    /**
     * Created once per test instance, while each call to `wire` registers it with a fresh
     * registry, so a second `wire` in one test exposes the same session counts again.
     */
    private final SessionMetricsImpl theSessions = new SessionMetricsImpl();
    private MetricAlertServicesImpl theAlerts;
    private MetricAlertEvaluator theEvaluator;
    private PrometheusMetricsServicesImpl theMetrics;
    /**
     * Kept so a test can register further metrics (here topic metrics) with the registry the
     * evaluator's exports read.
     */
    private DiffusionMetricRegistryImpl theMetricRegistry;

    @Test
    void anAlertWhoseConditionHoldsAppendsTheSampleToItsAlertTopic() throws Exception {
        start("select diffusion_sessions_open into topic alerts/sessions where value > 0");

        // With no sessions open the sample value is 0, so `value > 0` fails and nothing is
        // appended.
        theEvaluator.evaluate();
        assertEquals(List.of(), theWrites);

        // One open session makes the sample 1.0, so the condition holds and exactly one append is
        // recorded.
        theSessions.incrementOpenSessions();
        theEvaluator.evaluate();
        assertEquals(List.of("alerts/sessions TIME_SERIES = {\"value\":1.0}"), theWrites);
    }

    @Test
    void anAlertWithADisableUntilClauseStaysSilentUntilTheClauseHolds() throws Exception {
        start("select diffusion_sessions_open into topic alerts/sessions where value > 0 disable until value < 1");
        theSessions.incrementOpenSessions();

        // Both evaluations see value 1.0, yet only the first writes, because after firing the
        // alert stays disabled until `value < 1` holds.
        theEvaluator.evaluate();
        theEvaluator.evaluate();
        assertEquals(1, theWrites.size());

        // Closing the session makes the value 0, which satisfies `value < 1` and re-enables the
        // alert; reopening then yields the second write.
        theSessions.decrementOpenSessions();
        theEvaluator.evaluate();
        theSessions.incrementOpenSessions();
        theEvaluator.evaluate();
        assertEquals(2, theWrites.size());
    }

    @Test
    void aSampleWithoutTheValueAPathsPointerReadsLeavesTheAlertsOtherSamplesWritten() throws Exception {
        // The topic path contains a pointer, which the expected write shows is replaced by the
        // sample's `collector` field, giving `alerts/feeds`.
        start("select diffusion_topics_count into topic alerts/</collector>");
        // The server's topic metrics and a topic collector's, as the controller and the collector matcher register them
        final TopicMetricsImpl server = new TopicMetricsImpl();
        // Registering with the same registry puts the server-wide topic count into the same
        // exports as the collector's count.
        server.registerServerMetrics(theMetricRegistry, proxy(ManagementService.class, (m, a) -> null));
        final TopicMetricCollectorIndexImpl index = new TopicMetricCollectorIndexImpl(server);
        // Adds a Prometheus-exported topic metric collector named `feeds` over the selector
        // `?feeds//`; the file store and management service are inert proxies.
        new TopicMetricCollectorMatcherImpl(new TopicTreeImpl(), new ServerTopicSelectorParserImpl(new SimpleCache<>()),
            theMetricRegistry, proxy(ManagementService.class, (m, a) -> null),
            proxy(TopicMetricCollectorFileStore.class, (m, a) -> null), index)
            .put(null, new TopicMetricCollectorBuilder(new TopicSelectorsImpl()).exportToPrometheus(true)
                .create("feeds", "?feeds//"));
        // The `TopicInfo` proxy answers `getPath` with `feeds/a` and every other method with
        // `STRING`, so the count is bumped for a topic the `feeds` collector matches.
        index.metricsFor(proxy(TopicInfo.class, (m, a) -> m.equals("getPath") ? "feeds/a" : TopicType.STRING))
            .incrementCount();

        // The server's own sample, fetched before the collector's, has no collector to make a path with
        theEvaluator.evaluate();
        // Only the collector's sample is written; the server sample, which has no collector value,
        // produces no write and does not stop the later one.
        assertEquals(List.of("alerts/feeds TIME_SERIES = {\"collector\":\"feeds\",\"value\":1.0}"), theWrites);
    }

    @Test
    void aMemberThatDoesNotOwnTheAlertTopicsPartitionHasTheOwnerWriteItsSample() throws Exception {
        start("select diffusion_sessions_open into topic rep/sessions where value > 0");
        // The evaluator from `start`, whose topic services record writes, plays the partition
        // owner.
        final MetricAlertEvaluator owner = theEvaluator;
        final List<Object> routed = new ArrayList<>();
        // Off the owner, the replication topic manager refuses an application add of a replicated path
        final MetricAlertEvaluator member = new MetricAlertEvaluator(theAlerts, theMetrics,
            proxy(TopicServices.class, (m, a) -> CompletableFuture.failedFuture(new ClusterRepartitionException("moved"))),
            DATA_TYPES, proxy(CommonThreadPools.class, (m, a) -> null),
            proxy(DispatchToPartitionOwner.class, (m, a) -> {
                // Records the dispatched service and partition, then runs the add-and-set request
                // on the owner with the same session description, path, specification and value.
                routed.add(a[1]);
                routed.add(a[3]);
                final AddAndSetTopicRequest request = (AddAndSetTopicRequest) a[2];
                return owner.write((SessionDescription) a[0], request.getPath(), request.getTopicSpecification(),
                    request.getValue()).toCompletableFuture();
            }),
            path -> 7);

        theSessions.incrementOpenSessions();
        member.evaluate();
        // The route shows that the append went as `METRIC_ALERT_APPEND` to partition 7, and the
        // owner's recorded write shows that it succeeded.
        assertEquals(List.of(ServerServices.METRIC_ALERT_APPEND, 7), routed);
        assertEquals(List.of("rep/sessions TIME_SERIES = {\"value\":1.0}"), theWrites);
    }

    @Test
    void anAlertNamingAnotherServerIsLeftToItAndOneNamingThisServerIsEvaluated() throws Exception {
        // `other` is not this server's name; the second alert names `alerts`, which `wire` sets as
        // the server name.
        start("select diffusion_sessions_open from server other into topic alerts/other where value > 0");
        assertEquals(Collections.emptyList(), theAlerts.setMetricAlert(
            new AuthenticatedPrincipalImpl("admin", Collections.emptySet()), "mine",
            "select diffusion_sessions_open from server alerts into topic alerts/mine where value > 0")
            .get().getErrors());
        // The member's own metrics, as a cluster member's evaluator has them; each fetch is kept
        final List<CompletableFuture<?>> fetches = new ArrayList<>();
        final MetricAlertEvaluator evaluator = new MetricAlertEvaluator(theAlerts,
            proxy(PrometheusMetricsServices.class, (m, a) -> {
                final CompletableFuture<?> fetch = theMetrics.fetchMetrics((SerializableMetricsRequest) a[0]);
                fetches.add(fetch);
                return fetch;
            }),
            topicServices(), DATA_TYPES, proxy(CommonThreadPools.class, (m, a) -> null));

        theSessions.incrementOpenSessions();
        evaluator.evaluate();
        // Two fetches are made and neither fails, yet only the alert naming this server writes its
        // topic.
        assertEquals(2, fetches.size());
        assertTrue(fetches.stream().noneMatch(CompletableFuture::isCompletedExceptionally));
        assertEquals(List.of("alerts/mine TIME_SERIES = {\"value\":1.0}"), theWrites);
    }

    @Test
    void anAlertSetInAClusterIsLoggedAndBroadcastAndEvaluatedByAMemberThatRecoversIt() throws Exception {
        // Wires without setting an alert, since here the alert is set through the cluster
        // services.
        wire();
        final List<SerialisedObject> logged = new ArrayList<>();
        final List<Object> broadcast = new ArrayList<>();
        final ReplicationMetricAlertServicesImpl cluster = replication(logged, broadcast);
        assertEquals(Collections.emptyList(), cluster.setMetricAlert(
            proxy(SessionDescription.class, (m, a) -> m.equals("getPrincipal") ? "admin" : Collections.emptySet()),
            "sessions",
            "select diffusion_sessions_open into topic alerts/sessions where value > 0").get().getErrors());
        // Setting the alert logs it once to partition 0 and sends one broadcast.
        assertEquals(1, logged.size());
        assertEquals(1, broadcast.size());

        // Another member takes partition 0 over and recovers the alert logged there
        wire();
        replication(new ArrayList<>(), new ArrayList<>()).recoverFromCluster(logged);
        theSessions.incrementOpenSessions();
        theEvaluator.evaluate();
        assertEquals(List.of("alerts/sessions TIME_SERIES = {\"value\":1.0}"), theWrites);
    }

    /**
     * The metric alert services of a cluster member over the alert services, as the controller
     * registers them with session replication; this member owns partition 0.
     */
    private ReplicationMetricAlertServicesImpl replication(List<SerialisedObject> logged, List<Object> broadcast) {
        // The file store yields no stored alerts, and the multiplexer records the first argument
        // of each call as a broadcast.
        return new ReplicationMetricAlertServicesImpl(
            theAlerts,
            proxy(MetricAlertFileStore.class, (m, a) -> Collections.emptyList()),
            proxy(MultiplexerManager.class, (m, a) -> broadcast.add(a[0])),
            new MetricAlertPersistenceSerialiser(
                new PicoSerialisationContextBuilder().add(Protocol29MetricAlertSerialiser.class).build()),
            proxy(Partition0ServiceRouter.class, (m, a) -> {
                // Runs the partition 0 callable in place, as the owning member would; checked
                // exceptions from it are rethrown unchecked.
                try {
                    return ((Partition0ServiceRouter.Partition0Callable<?>) a[3]).call();
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }),
            proxy(SerialisedObjectReplicationLogger.class, (m, a) -> m.equals("logSerialisedObject") && logged.add((SerialisedObject) a[0])));
    }

    /**
     * Wires the alert services and the evaluator as the controller does, over the metric registry
     * the session metrics register with, and sets the alert.
     */
    private void start(String specification) throws Exception {
        // Any error from parsing or setting the specification fails the test here, so tests start
        // only with a valid alert.
        wire();
        assertEquals(Collections.emptyList(), theAlerts.setMetricAlert(
            new AuthenticatedPrincipalImpl("admin", Collections.emptySet()), "sessions", specification)
            .get().getErrors());
    }

    private void wire() throws Exception {
        // A new registry on every call isolates each wiring's metrics from earlier ones.
        final DiffusionMetricRegistryImpl metricRegistry = theMetricRegistry = new DiffusionMetricRegistryImpl();
        theSessions.registerServerMetrics(metricRegistry, proxy(ManagementService.class, (m, a) -> null));
        final CollectorRegistry collectorRegistry = new CollectorRegistry();
        // Starting the exports makes the registry's metrics visible in the collector registry that
        // the Prometheus metrics service reads.
        new MetricRegistryExports(collectorRegistry, metricRegistry).start();
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // This name decides which `from server` clauses count as this server.
        serverConfig.setServerName("alerts");

        final TopicServices topics = topicServices();
        // The file store proxy returns null for every call, so nothing is persisted.
        theAlerts = new MetricAlertServicesImpl(proxy(MetricAlertFileStore.class, (m, a) -> null), topics);
        theMetrics = new PrometheusMetricsServicesImpl(collectorRegistry, serverConfig);
        // The thread pools proxy returns null, so tests drive evaluation by calling `evaluate`
        // themselves.
        theEvaluator = new MetricAlertEvaluator(
            theAlerts,
            theMetrics,
            topics,
            DATA_TYPES,
            proxy(CommonThreadPools.class, (m, a) -> null));
    }

    /**
     * The topic services of the topic manager that the alerts use: topic specifications, adding a
     * time series topic and appending to it, which is recorded.
     */
    private TopicServices topicServices() {
        // Real specification factory, so alert topics get genuine time series specifications.
        final InternalTopicSpecificationFactoryImpl factory =
            new InternalTopicSpecificationFactoryImpl(DATA_TYPES, new TopicTypeToDataType(DATA_TYPES));
        return proxy(TopicServices.class, (method, args) -> {
            switch (method) {
            case "newInternalTopicSpecification":
                @SuppressWarnings("unchecked")
                final Map<String, String> properties = (Map<String, String>) args[1];
                return factory.newInternalTopicSpecification((TopicType) args[0], properties);
            // Every add succeeds with `CREATED`, returning a topic proxy that reports only the
            // requested path and the specification's type.
            case "addTopicAsync":
                final String path = (String) args[0];
                final TopicType type = ((TopicSpecification) args[2]).getType();
                final TimeSeriesTopic topic = proxy(TimeSeriesTopic.class,
                    (m, a) -> m.equals("getPath") ? path : m.equals("getTopicType") ? type : null);
                return CompletableFuture.completedFuture(Pair.of(topic, AddTopicResult.CREATED));
            case "append":
                // Records "path type = json" by decoding the appended bytes, the fourth argument,
                // as JSON.
                final TimeSeriesTopic series = (TimeSeriesTopic) args[0];
                theWrites.add(series.getPath() + " " + series.getTopicType() + " = " +
                    DATA_TYPES.json().readValue((IBytes) args[3]).toJsonString());
                return CompletableFuture.completedFuture(null);
            // Any other method answers null.
            default:
                return null;
            }
        });
    }

    /**
     * Simplified invocation handler that receives only the method name and its arguments.
     */
    private interface Handler {
        Object handle(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        // Builds a JDK dynamic proxy of the interface that routes each call through the handler by
        // method name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> handler.handle(method.getName(), args)));
    }
}
