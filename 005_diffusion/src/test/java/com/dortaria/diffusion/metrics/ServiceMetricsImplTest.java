/*
 * Checks that command service counters reach both the metrics services and JMX. The first test
 * increments counters by hand and reads them back through MetricsServicesImpl and the platform
 * MBean server. The second test sends real request messages through a handler built by
 * ServiceMessageHandlerProvider and reads the counts from MBeans. The collator is attached through
 * a started MetricRegistryListenerService before any counter exists. Each test unregisters the
 * MBeans it caused, leaving the JVM-wide platform MBean server as it found it.
 */
package com.dortaria.diffusion.metrics;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.serialisers.CommandSerialisers;
import com.dortaria.diffusion.command.server.v4.LocalServiceRouter;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.server.v4.ServiceMessageHandlerProvider;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.server.topic.metadata.MetadataContextServerImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.picocontainer.DefaultPicoContainer;

/**
 * Command service counters as the server keeps them: registered on the first request in the
 * metric registry and as an MBean, and read back through the metrics services.
 */
class ServiceMetricsImplTest {

    @Test
    void countsServiceRequestsAndServesThemAsMetricsAndMBeanAttributes() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // The server name becomes the quoted server key in the ObjectNames used below.
        serverConfig.setServerName("metrics-test");
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final MeasuredEntityClassMetricsCollator collator = new MeasuredEntityClassMetricsCollator(registry);
        // The listener is started before the first counter is registered, so the collator is
        // already listening.
        new MetricRegistryListenerService(registry, List.of(collator)).start();
        final ManagementServiceImpl management = new ManagementServiceImpl(
            serverConfig.getManagement(), null, null, serverConfig, null, null);
        // The counters are registered in this metric registry and exposed through the management
        // service.
        final ServiceMetrics<InternalClient> metrics =
            new ServiceMetricsImpl(registry, management, new StandardServices());
        // The metrics services read only what the collator has gathered.
        final MetricsServicesImpl services = new MetricsServicesImpl(serverConfig, collator);

        // SUBSCRIBE's id selects the counters; the metric and MBean names below use the service
        // name SUBSCRIBE.
        final int sid = StandardServices.SUBSCRIBE.getID();
        final ServiceMetrics.ServiceCounters<InternalClient> counters = metrics.inboundCountersFor(sid);
        // Looking the counters up again for the same id must reach the same counts, giving inbound
        // requests 2, responses 1 and errors 1.
        metrics.inboundCountersFor(sid).incrementRequests(null);
        metrics.inboundCountersFor(sid).incrementRequests(null);
        counters.incrementResponses();
        counters.incrementErrors();
        // Outbound counters are separate: one outbound request, with no responses and no errors.
        metrics.outboundCountersFor(sid).incrementRequests(null);

        // "services" names the class of metrics asked for, and get waits for the result.
        final MeasuredEntityClassMetrics result =
            services.fetchMetrics(null, new MeasuredEntityClassMetricsRequest("services")).get();
        // Metric names come back in this order, which fixes the order of each value array below.
        assertEquals(List.of("errors", "requests", "responses"), result.getMetricNames());
        final var byDimensions = result.getMetrics().get(List.of("service", "direction"));
        // Errors 1, requests 2, responses 1, in the order of the metric names.
        assertArrayEquals(new long[] {1, 2, 1}, byDimensions.get(List.of("SUBSCRIBE", "in")));
        // The outbound row shows errors 0, requests 1, responses 0.
        assertArrayEquals(new long[] {0, 1, 0}, byDimensions.get(List.of("SUBSCRIBE", "out")));

        final ObjectName name = new ObjectName(
            "com.dortaria.diffusion:server=\"metrics-test\",type=ServiceMetrics,direction=in,service=SUBSCRIBE");
        // The MBean attribute gives the same inbound request count as a long.
        assertEquals(2L, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Requests"));
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(
            "com.dortaria.diffusion:server=\"metrics-test\",type=ServiceMetrics,direction=out,service=SUBSCRIBE"));

        // A request that names a second value, "other", is refused rather than answered.
        final ExecutionException e = assertThrows(ExecutionException.class,
            () -> services.fetchMetrics(null, new MeasuredEntityClassMetricsRequest("services", "other")).get());
        assertEquals(ErrorReason.CLUSTER_ROUTING, ((ErrorReasonException) e.getCause()).getErrorReason());
    }

    /**
     * Counts requests that arrive as service messages, including one whose service fails.
     */
    @Test
    void theRequestsOfClientSessionsAreCountedAsInboundServices() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("inbound-test");
        final ServiceMetrics<InternalClient> metrics = new ServiceMetricsImpl(new DiffusionMetricRegistryImpl(),
            new ManagementServiceImpl(serverConfig.getManagement(), null, null, serverConfig, null, null),
            new StandardServices());
        // The implementations are added by hand: one service that answers and one that always
        // fails.
        final ServiceImplementations services = new ServiceImplementations(new DefaultPicoContainer());
        services.add(CommonServices.USER_PING, (Service<PingRequest, PingResponse, SessionDescription>) new PingService<SessionDescription>());
        // A service whose id is past the standard services' ids
        services.add(CommonServices.GET_OWN_SESSION_PROPERTIES, (Service<Void, GetSessionPropertiesResult, SessionDescription>)
            (session, request) -> CompletableFuture.failedFuture(new ErrorReasonException(ErrorReason.ACCESS_DENIED)));
        final CommandSerialisers serialisers = new CommandSerialisers(new StandardServices(),
            new ServerTopicSelectorParserImpl(new SimpleCache<>()), new MetadataContextServerImpl(), new DataTypesImpl());
        final InternalConnectionType java = ConnectionTypeProvider.connectionType();
        // The session stub gives only a protocol version and a connection type, which appear to be
        // what the handler reads here.
        final InternalClient session = stub(InternalClient.class,
            Map.of("getProtocolVersion", ProtocolVersion.CURRENT_VERSION, "getConnectionType", java));
        // Passing the metrics to the provider is what makes each handled request counted.
        final var handler = new ServiceMessageHandlerProvider().provide(services, serialisers, new LocalServiceRouter(), metrics);

        // Conversation ids 1 and 2 give two separate ping requests.
        for (long cid = 1; cid <= 2; cid++) {
            // Replies are discarded; only the counts matter.
            handler.handleServiceMessage(session, message -> { }, ServiceMessage.createRequest(CommonServices.USER_PING.getID(),
                cid, CommonServices.USER_PING.commandSerialiser(serialisers), PingRequest.PING_REQUEST));
        }
        // Conversation 3 carries a null body to the failing service.
        handler.handleServiceMessage(session, message -> { }, ServiceMessage.createRequest(
            CommonServices.GET_OWN_SESSION_PROPERTIES.getID(), 3,
            CommonServices.GET_OWN_SESSION_PROPERTIES.commandSerialiser(serialisers), null));

        final var server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName ping = new ObjectName(
            "com.dortaria.diffusion:server=\"inbound-test\",type=ServiceMetrics,direction=in,service=USER_PING");
        final ObjectName properties = new ObjectName(
            "com.dortaria.diffusion:server=\"inbound-test\",type=ServiceMetrics,direction=in,service=GET_OWN_SESSION_PROPERTIES");
        // Two pings give 2 requests, 2 responses and 0 errors.
        assertEquals(List.of(2L, 2L, 0L), List.of(server.getAttribute(ping, "Requests"),
            server.getAttribute(ping, "Responses"), server.getAttribute(ping, "Errors")));
        // The failing request counts 1 request and 1 error but no response.
        assertEquals(List.of(1L, 0L, 1L), List.of(server.getAttribute(properties, "Requests"),
            server.getAttribute(properties, "Responses"), server.getAttribute(properties, "Errors")));
        // Both inbound MBeans that this test registered are removed.
        server.unregisterMBean(ping);
        server.unregisterMBean(properties);
    }
}
