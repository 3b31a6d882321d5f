package com.dortaria.diffusion.metrics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Command service counters as the server keeps them: registered on the first request in the
 * metric registry and as an MBean, and read back through the metrics services.
 */
class ServiceMetricsImplTest {

    @Test
    void countsServiceRequestsAndServesThemAsMetricsAndMBeanAttributes() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("metrics-test");
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        final MeasuredEntityClassMetricsCollator collator = new MeasuredEntityClassMetricsCollator(registry);
        new MetricRegistryListenerService(registry, List.of(collator)).start();
        final ManagementServiceImpl management = new ManagementServiceImpl(
            serverConfig.getManagement(), null, null, serverConfig, null, null);
        final ServiceMetrics<InternalClient> metrics =
            new ServiceMetricsImpl(registry, management, new StandardServices());
        final MetricsServicesImpl services = new MetricsServicesImpl(serverConfig, collator);

        final int sid = StandardServices.SUBSCRIBE.getID();
        final ServiceMetrics.ServiceCounters<InternalClient> counters = metrics.inboundCountersFor(sid);
        metrics.inboundCountersFor(sid).incrementRequests(null);
        metrics.inboundCountersFor(sid).incrementRequests(null);
        counters.incrementResponses();
        counters.incrementErrors();
        metrics.outboundCountersFor(sid).incrementRequests(null);

        final MeasuredEntityClassMetrics result =
            services.fetchMetrics(null, new MeasuredEntityClassMetricsRequest("services")).get();
        assertEquals(List.of("errors", "requests", "responses"), result.getMetricNames());
        final var byDimensions = result.getMetrics().get(List.of("service", "direction"));
        assertArrayEquals(new long[] {1, 2, 1}, byDimensions.get(List.of("SUBSCRIBE", "in")));
        assertArrayEquals(new long[] {0, 1, 0}, byDimensions.get(List.of("SUBSCRIBE", "out")));

        final ObjectName name = new ObjectName(
            "com.dortaria.diffusion:server=\"metrics-test\",type=ServiceMetrics,direction=in,service=SUBSCRIBE");
        assertEquals(2L, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Requests"));
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(
            "com.dortaria.diffusion:server=\"metrics-test\",type=ServiceMetrics,direction=out,service=SUBSCRIBE"));

        final ExecutionException e = assertThrows(ExecutionException.class,
            () -> services.fetchMetrics(null, new MeasuredEntityClassMetricsRequest("services", "other")).get());
        assertEquals(ErrorReason.CLUSTER_ROUTING, ((ErrorReasonException) e.getCause()).getErrorReason());
    }
}
