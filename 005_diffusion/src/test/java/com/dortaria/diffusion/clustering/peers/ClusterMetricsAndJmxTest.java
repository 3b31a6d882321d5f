/*
 * Two members are built in one process and cross-wired so that the tests can read member B's
 * metrics and JMX values through member A. Each member has a Prometheus registry whose gauge, and
 * a metric registry whose "open" supplier, report its own session count: 1 for A and 2 for B. The
 * cluster services of each member get a stubbed peer connection manager that lists the member's
 * own LocalPeerConnection and the other member's. Each LocalPeerConnection runs the command
 * registry of the member's peer services, which dispatch to that member's server services. Both
 * members have to exist before either is connected, because connect reads the peer's connection
 * field.
 */
package com.dortaria.diffusion.clustering.peers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.command.ClusterJmxServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterMetricsServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterPrometheusMetricsServices;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.management.jmx.FetchJmxValuesService;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest.RequestType;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/**
 * Metrics and JMX values of another member: member A answers a session's request
 * with member B's values, which B's services for its peers give. Each member has the cluster variants of
 * the metrics and JMX services behind its server's services, as the controller registers them; A's
 * connection to B runs B's peer services in process.
 */
class ClusterMetricsAndJmxTest {

    private final Member a;
    private final Member b;

    /**
     * Giving the members different session counts lets a value read through A show which member
     * answered. B is connected too, so B's own cluster services also have a manager when they are
     * reached through the peer services.
     */
    ClusterMetricsAndJmxTest() throws Exception {
        a = new Member("server-a", 1);
        b = new Member("server-b", 2);
        a.connect(b);
        b.connect(a);
    }

    @Test
    void aMetricsRequestGetsTheNamedMemberOrEveryMember() throws Exception {
        // The value 2.0 can only come from B's gauge, since A's gauge was set to 1. Results are
        // grouped by server name, and this takes the first sample of the first family held under
        // "server-b".
        assertEquals(2.0, a.prometheus.fetchMetrics(request("server-b", RequestType.NAMED_SERVER)).get()
            .samplesByServer().get("server-b").get(0).getSamples().get(0).getValue());
        // An ALL_SERVERS request carries no server name and is answered from every connection the
        // manager gives, so the result has both names.
        assertEquals(Set.of("server-a", "server-b"),
            a.prometheus.fetchMetrics(request(null, RequestType.ALL_SERVERS)).get().getServerNames());
        // "nope" matches the server name of neither stubbed ClusterMember, so the returned future
        // fails and get wraps the failure in an ExecutionException.
        final ExecutionException e = assertThrows(ExecutionException.class,
            () -> a.prometheus.fetchMetrics(request("nope", RequestType.NAMED_SERVER)).get());
        assertEquals(ErrorReason.CLUSTER_ROUTING, ((ErrorReasonException) e.getCause()).getErrorReason());
    }

    @Test
    void aMeasuredEntityClassRequestGetsTheNamedMembersMetrics() throws Exception {
        // The expected text is compared whole. Its 2 is B's session supplier and "open" is the
        // metric key registered under "sessions", so the request was answered by B's collator, not
        // A's.
        assertEquals("MeasuredEntityClassMetrics[[open], []{[]=[2] }]", a.metrics.fetchMetrics(null,
            new MeasuredEntityClassMetricsRequest("sessions", "server-b")).get().toString());
    }

    @Test
    void aJmxFetchGetsThisMemberOrEveryMember() throws Exception {
        // The platform runtime MBean is present in any JVM, so each member has a value to return
        // for it.
        final List<String> names = List.of("java.lang:type=Runtime");
        // With the flag false, only this member answers, so the map is keyed by A's server name
        // alone.
        assertEquals(Set.of("server-a"),
            a.jmx.fetchJmxValues(null, new JmxFetchRequest(names, false)).get().getMap().keySet());
        // With the flag true, every connection is asked, so the map gains one key per member.
        final Map<String, JmxFetchResponse.JmxResultWrapper> all =
            a.jmx.fetchJmxValues(null, new JmxFetchRequest(names, true)).get().getMap();
        assertEquals(Set.of("server-a", "server-b"), all.keySet());
        // B's entry holds a result, not only a key, so the fetch reached B's JmxServicesImpl
        // through its peer services.
        assertTrue(all.get("server-b").hasResult());
    }

    /**
     * Each request asks only for the gauge that the Member constructor registers, so it names no
     * other metric.
     */
    private static SerializableMetricsRequest request(String server, RequestType type) {
        return new SerializableMetricsRequest(Set.of("diffusion_sessions_open"), null, server, type);
    }

    /**
     * A member's metrics and JMX services, its server's services and its services for peers.
     */
    private static final class Member {
        private final ClusterPrometheusMetricsServices prometheus;
        private final ClusterMetricsServicesImpl metrics;
        private final ClusterJmxServicesImpl jmx = new ClusterJmxServicesImpl();
        /**
         * The connection other members use to reach this member, wrapping the command registry of
         * its peer services.
         */
        private final LocalPeerConnection connection;

        Member(String name, int sessions) throws Exception {
            final ServerConfigImpl config = new ServerConfigImpl();
            config.setServerName(name);
            final CollectorRegistry registry = new CollectorRegistry();
            // The gauge is registered under the metric name that request() asks for, and is set to
            // this member's session count.
            Gauge.build("diffusion_sessions_open", "open").register(registry).set(sessions);
            prometheus = new ClusterPrometheusMetricsServices(registry, config);
            final DiffusionMetricRegistryImpl metricRegistry = new DiffusionMetricRegistryImpl();
            metricRegistry.addLongMetrics(MeasuredEntityName.createMeasuredEntityName("sessions"),
                Map.of("open", () -> sessions));
            metrics = new ClusterMetricsServicesImpl(config, new MeasuredEntityClassMetricsCollator(metricRegistry));
            // These three registrations are what the peer services dispatch to when another
            // member's cluster service calls this one.
            final ServiceImplementations server = new ServiceImplementations(null);
            server.add(CommonServices.GET_METRICS, new GetMetricsService(prometheus));
            server.add(StandardServices.GET_MEASURED_ENTITY_CLASS_METRICS, new GetMeasuredEntityClassMetricsService(metrics));
            server.add(CommonServices.FETCH_JMX_VALUES, new FetchJmxValuesService(jmx));
            // Most constructor arguments are null. Stubs built from an empty map return null from
            // every method, and the SessionIdGenerator stub answers getServerInstance with 0L.
            final BasicClusterPeerConnectionCommandServices peers = new BasicClusterPeerConnectionCommandServices(
                null, server, null, null, null, null, null, null, null, null, null, null, null, null, null,
                stub(ControlRegistry.class, Map.of()), null, null, stub(OneWayServiceLocator.class, Map.of()), null, config, null, (common, services) -> { },
                stub(SessionIdGenerator.class, Map.of("getServerInstance", 0L)), null, null, null,
                new JmxServicesImpl(config));
            // The ClusterMember stub answers only getServerName. That name is the key results are
            // grouped under and the name a NAMED_SERVER request is matched against.
            connection = new LocalPeerConnection(stub(ClusterMember.class, Map.of("getServerName", name)),
                peers.getCommonRegistry());
        }

        /**
         * All three cluster services share one manager. It has to be set before any fetch, because
         * the services find members only through it.
         */
        void connect(Member peer) {
            final ClusterPeerConnectionManager manager = stub(ClusterPeerConnectionManager.class, Map.of(
                "getLocalConnection", connection,
                "getPeerConnections", List.of(peer.connection),
                "getConnections", List.of(connection, peer.connection)));
            prometheus.setClusterPeerConnectionManager(manager);
            metrics.setClusterPeerConnectionManager(manager);
            jmx.setClusterPeerConnectionManager(manager);
        }
    }

    /**
     * Builds a dynamic proxy that answers each call by method name alone, ignoring arguments, so
     * overloads share one answer. A name not in the map returns null, and by the proxy rules that
     * makes a call with a primitive return type throw NullPointerException.
     */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.get(method.getName())));
    }
}
