/*
 * Builds request, response and error counters for every service in both directions, stored in
 * arrays indexed by service id in the order the definition registry streams them. Callers look up
 * counters by sid, count a request first, then count either a response or an error. The first
 * request for a counter set registers its metrics and a JMX bean, guarded by Once. Responses or
 * errors counted before any request still accumulate but are not yet registered.
 */
package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * {@link ServiceMetrics}.
 *
 */
@Immutable
public final class ServiceMetricsImpl implements ServiceMetrics<InternalClient> {
    private static final Logger LOG = I18nLogger.getLogger(ServiceMetricsImpl.class);
    private static final String ENTITY_CLASS = "services";
    private static final String JMX_TYPE = "ServiceMetrics";
    private final DiffusionMetricRegistry registry;
    private final ManagementService management;
    /**
     * Slot i holds the counters for the i-th streamed definition, or null where that definition is
     * null.
     */
    private final ServiceCountersImpl[] inboundIdToCounters;
    private final ServiceCountersImpl[] outboundIdToCounters;

    /**
     * Constructor.
     *
     * @param metricRegistry the MetricRegistry to use
     * @param management the management service
     * @param services the service definitions
     */
    public ServiceMetricsImpl(
        DiffusionMetricRegistry metricRegistry,
        ManagementService management,
        ServiceDefinitionRegistry services) {

        this.registry = metricRegistry;
        this.management = management;
        // Both arrays come from separate streams over the same registry, so one sid names the same
        // service in each direction.
        this.inboundIdToCounters = services.stream().map(sd -> toServiceCounters(sd, Direction.INBOUND))
            .toArray(ServiceCountersImpl[]::new);
        this.outboundIdToCounters = services.stream().map(sd -> toServiceCounters(sd, Direction.OUTBOUND))
            .toArray(ServiceCountersImpl[]::new);
    }

    @Override
    public ServiceCountersImpl inboundCountersFor(int sid) {
        // There is no bounds check: an sid outside the array throws
        // ArrayIndexOutOfBoundsException, and a slot without a definition returns null.
        return inboundIdToCounters[sid];
    }

    @Override
    public ServiceCountersImpl outboundCountersFor(int sid) {
        return outboundIdToCounters[sid];
    }

    ServiceCountersImpl toServiceCounters(ServiceDefinition<?, ?> sd, Direction direction) {
        // Null definitions map to null rather than being dropped, which keeps array positions
        // aligned with service ids.
        return sd != null ? new ServiceCountersImpl(sd, direction) : null;
    }

    private class ServiceCountersImpl implements ServiceMetrics.ServiceCounters<InternalClient> {

        private final LongAdderMetric requests = new LongAdderMetric();
        private final LongAdderMetric responses = new LongAdderMetric();
        private final LongAdderMetric errors = new LongAdderMetric();
        private final Once registerOnce;

        ServiceCountersImpl(ServiceDefinition<?, ?> service, Direction direction) {

            // Metrics are registered lazily, on the first request
            registerOnce = new Once(session -> {
                // The registry and the MXBean read these same LongAdderMetric instances, so counts
                // made before registration show up once it happens.
                final Map<String, LongMetric> metrics = new HashMap<>();
                metrics.put("requests", requests);
                metrics.put("responses", responses);
                metrics.put("errors", errors);

                final String serviceName = service.getName();
                final String dimensionValue = direction.getDirectionString();
                // The entity is the "services" class with service and direction dimensions, for
                // example direction=in for inbound counters.
                registry.addLongMetrics(
                    MeasuredEntityName.createMeasuredEntityName(ENTITY_CLASS)
                        .dimension("service", serviceName)
                        .dimension("direction", dimensionValue),
                    metrics);

                management.register(
                    new ServiceMetricsMXBeanImpl(),
                    ServiceMetricsMXBean.class,
                    JMX_TYPE,
                    null,
                    Arrays.asList(Pair.of("direction", dimensionValue), Pair.of("service", serviceName)));

                // With a null session, registration still happens but the deprecation warning is
                // skipped. Because the action runs only once, a later non-null session will not
                // log the warning either.
                if (session != null) {
                    service.getDeprecated()
                        .ifPresent(v -> direction.logDeprecatedServiceUsed(serviceName, session, v));
                }
            });
        }

        @Override
        public void incrementRequests(InternalClient session) {
            // Registration comes before the increment and only this method triggers it;
            // incrementResponses and incrementErrors never register.
            registerOnce.accept(session);
            requests.increment();
        }

        @Override
        public void incrementResponses() {
            responses.increment();
        }

        @Override
        public void incrementErrors() {
            errors.increment();
        }

        private final class ServiceMetricsMXBeanImpl implements ServiceMetricsMXBean {
            @Override
            public long getRequests() {
                return requests.longValue();
            }

            @Override
            public long getResponses() {
                return responses.longValue();
            }

            @Override
            public long getErrors() {
                return errors.longValue();
            }
        }

    }

    @ThreadSafe
    private static final class Once implements Consumer<InternalClient> {

        @GuardedBy("Writes guarded by initial instance")
        private volatile Consumer<InternalClient> once;

        Once(Consumer<InternalClient> action) {
            once = new Consumer<InternalClient>() {
                @Override
                public void accept(InternalClient c){
                    synchronized (this) {
                        // Only the first thread to take the lock still finds the field pointing at
                        // this consumer. Any thread that waited on the lock sees the replacement
                        // and returns.
                        if (once == this){
                            once = ignore -> {};
                        }
                        else {
                            // Already executed previously
                            return;
                        }
                    }
                    // The action runs outside the lock, so registration work does not block other
                    // callers. If it throws, the no-op is already installed and the action is
                    // never retried.
                    action.accept(c);
                }
            };
        }

        @Override
        public void accept(InternalClient session) {
            once.accept(session);
        }
    }

    /**
     * Each constant supplies the "in" or "out" dimension value and the log message key used for
     * deprecation warnings.
     */
    enum Direction {
        INBOUND ("in", "CMD_SERVICE_DEPRECATED_INBOUND"),
        OUTBOUND ("out", "CMD_SERVICE_DEPRECATED_OUTBOUND");

        private final String directionString;
        private final String deprecationMessage;

        Direction(String directionString, String deprecationMessage) {
            this.directionString = directionString;
            this.deprecationMessage = deprecationMessage;
        }

        final String getDirectionString() {
            return directionString;
        }

        void logDeprecatedServiceUsed(String serviceName, InternalClient session, String version) {
            // WARN that a deprecated service is being used
            if (LOG.isWarnEnabled()) {
                // The description is built only when WARN is enabled, from the connection type
                // display name, session id and principal.
                String sessionDescription = String.format(
                    "%s %s [authenticated principal=%s]",
                    session.getConnectionType().getDisplayName(),
                    session.getSessionId(),
                    session.getPrincipal()
                );

                // The direction's message key is the log message, and service name, session
                // description and deprecated version are its arguments.
                LOG.warn(this.deprecationMessage, serviceName, sessionDescription, version);
            }
        }
    }
}
