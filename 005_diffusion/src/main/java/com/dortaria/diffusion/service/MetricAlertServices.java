package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;

import java.util.concurrent.CompletableFuture;

/**
 * Services over the metric alerts that are configured on the server.
 *
 */
public interface MetricAlertServices {

    /**
     * Lists every metric alert definition.
     *
     * @return the alerts
     */
    CompletableFuture<ListMetricAlertsResult> listMetricAlerts();
}
