/*
 * Serves a snapshot of server-wide metrics: after the VIEW_SERVER check, the handler responds with
 * whatever ServerMetricsSupplier produces. The supplier listens to the DiffusionMetricRegistry and
 * keeps its current Supplier in an AtomicReference. When the registry adds or removes server
 * metrics (entities with no dimension labels), the supplier swaps in a lazy rebuild step. The next
 * get runs that step, reads the registry once and installs a built supplier. The built supplier
 * keeps fixed lists of names and LongMetric objects, so later calls read current values without
 * touching the registry.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Service handler for get server metrics.
 */
@Immutable
public final class GetServerMetricsService implements CommandService<Void, ServerMetrics, ClientSession> {

    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerMetricsSupplier serverMetricsSupplier;

    /**
     * Constructor.
     *
     * @param serverMetricsSupplier The server metrics.
     */
    public GetServerMetricsService(ServerMetricsSupplier serverMetricsSupplier) {
        this.serverMetricsSupplier = serverMetricsSupplier;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public void onRequest(
        ClientSession session,
        Void command,
        ServiceCallback<ServerMetrics> callback) {
        AccessControl.check(REQUIRED_PERMISSIONS);

        // Each request gets a new ServerMetrics built from freshly read values.
        callback.respond(serverMetricsSupplier.get());
    }

    /**
     * A thread-safe supplier of {@link ServerMetrics}, using a
     * {@link DiffusionMetricRegistry} to collect the metrics.
     *
     * <p>Concurrent updates to the delegate supplier (caused by calls to
     * {@link #onLongMetricsAdded} and/or {@link #onLongMetricsRemoved}) can
     * result in out-of-date {@link ServerMetrics} being produced by the
     * delegate supplier. This is fine; the worst case would be that the next
     * call to {@link #get()} would return with out-of-date metrics, but the
     * delegate would be rebuilt before any future calls to {@link #get()}.
     */
    @ThreadSafe
    public static final class ServerMetricsSupplier implements DiffusionMetricRegistry.Listener,
                                                               Supplier<ServerMetrics> {
        private final DiffusionMetricRegistry metricRegistry;
        /**
         * Holds either the rebuild step, after an invalidation, or a supplier built from one
         * registry read. It is set in the constructor, so get always finds a value.
         */
        private final AtomicReference<Supplier<ServerMetrics>> delegate = new AtomicReference<>();

        /**
         * Constructor.
         * @param metricRegistry the {@link DiffusionMetricRegistry}.
         */
        public ServerMetricsSupplier(DiffusionMetricRegistry metricRegistry) {
            this.metricRegistry = metricRegistry;
            // Starting with the rebuild step means the first get, not the constructor, reads the
            // registry.
            invalidateDelegate();
        }

        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            DiffusionMetricRegistry.RegistrationOptions registrationOptions) {

            // Changes to entities with dimension labels leave the server snapshot and its cache
            // untouched.
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public ServerMetrics get() {
            // If the current delegate is the rebuild step, this call builds and installs a new
            // supplier and returns its output. Otherwise it only reads the current values.
            return delegate.get().get();
        }

        /**
         * Replace the delegate with one that rebuilds it on next use.
         */
        private void invalidateDelegate() {
            // Compare-and-set checks identity, so an invalidation during a rebuild makes that
            // rebuild's install fail.
            delegate.set(this::rebuildServerMetrics);
        }

        private ServerMetrics rebuildServerMetrics() {
            Supplier<ServerMetrics> old;
            Supplier<ServerMetrics> next;

            // Installs a supplier only if the delegate has not changed since it was read. If an
            // invalidation swaps in a new rebuild step meanwhile, the install fails and the loop
            // rebuilds from a fresh registry read.
            do {
                old = delegate.get();
                next = createSupplier(metricRegistry.getRegisteredMetrics());
            } while (!delegate.compareAndSet(old, next));

            // Returns output from the supplier this call built, even if a later invalidation has
            // already replaced it.
            return next.get();
        }

        private static Supplier<ServerMetrics> createSupplier(
            Map<MeasuredEntityName,
                Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>> map) {

            // The two lists are index-aligned: the i-th entity pair names the metrics whose values
            // the i-th supplier reads.
            final List<Pair<String, List<String>>> entities = new ArrayList<>();
            final List<Supplier<long[]>> valueSuppliers = new ArrayList<>();
            map.forEach((entity, v) -> {
                if (isServerMetric(entity)) {
                    final Map<String, LongMetric> metricNameToMetric = v.getSecond();
                    final List<String> names = new ArrayList<>(metricNameToMetric.size());
                    final List<LongMetric> values = new ArrayList<>(metricNameToMetric.size());
                    // Sorting by metric name keeps names and values in the same order. For
                    // example, {b→x, a→y} gives names [a, b] and values [y, x].
                    metricNameToMetric.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .forEach(e -> {
                            names.add(e.getKey());
                            values.add(e.getValue());
                        });
                    entities.add(Pair.of(entity.getEntityClass(), names));
                    // Captures the LongMetric objects rather than their values, so each call
                    // produces a new array of current readings.
                    valueSuppliers.add(() -> values.stream().mapToLong(LongMetric::longValue).toArray());
                }
            });

            // The entities list is shared by every ServerMetrics this supplier produces. Only the
            // value arrays are new each time.
            return () -> new ServerMetrics(
                entities,
                valueSuppliers.stream().map(Supplier::get).collect(Collectors.toList())
            );
        }

        private static boolean isServerMetric(MeasuredEntityName entity) {
            // An empty list of dimension labels is the single test both the listener methods and
            // createSupplier use to pick server metrics.
            return entity.getDimensionLabels().isEmpty();
        }
    }
}
