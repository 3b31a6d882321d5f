/*
 * Counts log messages per message code and level, and exposes the counts through the metric
 * registry and JMX. The constructor installs newCounter as I18nLogger's counter factory, so each
 * code gets a counter with one lazy metric per level. The first increment of a level creates a
 * LongAdderMetric and registers it under entity class log, with dimensions code then level and
 * metric name count. MetricRegistryListener, once added to the registry, registers a LogMetrics
 * MBean for each such entity. Removal does nothing there; dispose unregisters the MBeans of all
 * log entities still in the registry, but only if registerMBeans was called first.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.LogCounter;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.LogMetricsMXBean;
import com.dortaria.diffusion.utils.tuple.Pair;
import org.picocontainer.Disposable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The recorder of log statistics.
 */
@ThreadSafe
public final class LogStatistics implements Disposable {

    private static final String ENTITY_CLASS = "log";
    private static final String JMX_TYPE = "LogMetrics";

    private final DiffusionMetricRegistry registry;

    /**
     * Set by registerMBeans; dispose reads it once, so a single value is used for all
     * unregistrations.
     */
    private volatile ManagementService managementService;

    /**
     * Constructor.
     *
     * @param registry registry
     */
    public LogStatistics(DiffusionMetricRegistry registry) {
        this.registry = registry;
        I18nLogger.setLogCounterFactory(this::newCounter);
    }

    public void registerMBeans(ManagementService management) {
        this.managementService = management;
    }

    @Override
    public void dispose() {
        ManagementService management = managementService;
        if (management != null) {
            // Dimension values come from LazyMetric, with index 0 being the code and index 1 the
            // level, which jmxProperties relies on.
            registry
                    .getMeasuredEntityNamesByClass(ENTITY_CLASS)
                    .getSecond()
                    .forEach(entityName ->
                             management.unregister(
                                     JMX_TYPE,
                                     null,
                                     jmxProperties(entityName.getDimensionValues())));
        }
        I18nLogger.removeLogCounterFactory();
    }

    /**
     * Each call makes fresh lazy metrics, so two counters for one code register separately, and
     * the later registration replaces the earlier entry for that code and level in the registry.
     */
    LogCounter newCounter(String code) {
        return new LogCounterImplementation(code);
    }

    private final class LogCounterImplementation implements LogCounter {
        private final LazyMetric trace;
        private final LazyMetric debug;
        private final LazyMetric info;
        private final LazyMetric warn;
        private final LazyMetric error;

        /* package */ LogCounterImplementation(String code) {
            this.trace = new LazyMetric(code, "trace");
            this.debug = new LazyMetric(code, "debug");
            this.info = new LazyMetric(code, "info");
            this.warn = new LazyMetric(code, "warn");
            this.error = new LazyMetric(code, "error");
        }

        @Override
        public void incrementTrace() {
            trace.get().increment();
        }

        @Override
        public void incrementDebug() {
            debug.get().increment();
        }

        @Override
        public void incrementInfo() {
            info.get().increment();
        }

        @Override
        public void incrementWarn() {
            warn.get().increment();
        }

        @Override
        public void incrementError() {
            error.get().increment();
        }
    }

    @ThreadSafe
    private final class LazyMetric implements Supplier<LongAdderMetric> {

        @GuardedBy("Writes guarded by initial instance")
        private volatile Supplier<LongAdderMetric> supplier;

        /* package */ LazyMetric(String code, String level) {
            // The initial supplier creates and registers the metric on first use; later calls go
            // straight to the constant supplier it installs.
            this.supplier = new Supplier<LongAdderMetric>() {
                @Override
                public LongAdderMetric get() {
                    // A thread that loses the race discards this metric.
                    LongAdderMetric metric = new LongAdderMetric();
                    //  Synchronize on the initial supplier, which is the one all racing threads see first.
                    synchronized (this) {
                        // Inside the anonymous class, this is the initial supplier, so the check
                        // tells whether another thread has already replaced it.
                        if (supplier != this) {
                            //  We lost the race, another thread has registered for the same metric.
                            return supplier.get();
                        }
                        // Once the field is replaced, being volatile it gives later readers the
                        // constant supplier. Registration below runs outside the lock, so threads
                        // may increment the metric before it is in the registry without losing
                        // counts.
                        supplier = () -> metric;
                    }
                    //  Winner registers the metric.
                    registry.addLongMetrics(
                            MeasuredEntityName.createMeasuredEntityName(ENTITY_CLASS)
                                    .dimension("code", code)
                                    .dimension("level", level),
                            Collections.singletonMap("count", metric));
                    return metric;
                };
            };
        }

        @Override
        public LongAdderMetric get() {
            return supplier.get();
        }
    }

    /**
     * Builds the JMX key properties in the order level then code from values ordered code then
     * level; for values [Hazelcast, warn] it gives level=warn and code=Hazelcast.
     */
    private static List<Pair<String, String>> jmxProperties(List<String> dimensionValues) {
        return Arrays.asList(
                Pair.of("level", dimensionValues.get(1)),
                Pair.of("code", dimensionValues.get(0)));
    }

    /**
     * Listener to handle metric registrations.
     */
    public static final class MetricRegistryListener implements DiffusionMetricRegistry.Listener {

        private final ManagementService management;

        /**
         * Constructor.
         *
         * @param management management service
         */
        public MetricRegistryListener(ManagementService management) {
            this.management = management;
        }

        @Override
        public void onLongMetricsAdded(
                MeasuredEntityName entity,
                Map<String, LongMetric> metrics,
                DiffusionMetricRegistry.RegistrationOptions registrationOptions) {

            // Entities of other classes are ignored, so the listener can share a registry with
            // other metrics.
            if (ENTITY_CLASS.equals(entity.getEntityClass())) {
                LongMetric metric = metrics.get("count");
                // The method reference makes the MBean read the live count on each access rather
                // than a snapshot.
                management.register(
                        (LogMetricsMXBean) metric::longValue,
                        LogMetricsMXBean.class,
                        JMX_TYPE,
                        null,
                        jmxProperties(entity.getDimensionValues()));
            }
        }

        @Override
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            //  Deregistration is done by dispose().
        }
    }
}
