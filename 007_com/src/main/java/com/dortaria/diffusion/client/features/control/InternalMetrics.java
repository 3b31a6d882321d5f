package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;

import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Interface to the metrics of the server.
 */
public interface InternalMetrics extends Metrics {

    /**
     * Triggers an alert when the given metric specification evaluates to true.
     * <P>
     * Alerts cease to be triggered when the specification evaluates to false.
     * <P>
     * See the Diffusion user manual for details of the specification syntax.
     *
     * @param name the name for this set of metric alerts
     * @param specification the metric specification
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed
     */
    CompletableFuture<?> setMetricAlert(String name, String specification);

    /**
     * List metric alerts in place on the server.
     *
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed
     */
    CompletableFuture<List<MetricAlert>> listMetricAlerts();

    /**
     * Stop triggering alerts.
     *
     * @param name the name for this set of metric alerts
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed
     */
    CompletableFuture<?> removeMetricAlert(String name);

    /**
     * Interface to the metric alert details.
     */
    interface MetricAlert {

        /**
         * Gets the name of this alert.
         *
         * @return the name of this alert
         */
        String getName();

        /**
         * Gets the specification of this alert.
         *
         * @return the specification of this alert
         */
        String getSpecification();

        /**
         * Gets the principal that this alert has been set for.
         *
         * @return the principal that this alert has been set for
         */
        String getPrincipal();
    }

    /**
     * Returns the metrics for the server as a whole.
     *
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed.
     */
    CompletableFuture<ServerMetrics> getServerMetrics();

    /**
     * Returns the metrics for the measured entity class with the supplied name.
     *
     * @param name the name of the class to fetch metrics for
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed.
     */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String name);

    /**
     * Returns the metrics for the measured entity with the supplied name and
     * class of the supplied type.
     *
     * @param name the name of the specific entity to fetch metrics for
     * @param className the name of the class to fetch metrics for
     * @return a {@link CompletableFuture} that will complete once the
     * operation has been processed.
     */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String name, String className);
}
