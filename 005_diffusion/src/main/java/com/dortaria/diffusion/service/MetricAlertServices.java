package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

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

    /**
     * Adds or replaces a metric alert.
     *
     * @param principal the principal setting the alert
     * @param name the name of the alert
     * @param specification the specification of the alert
     * @return the result, holding the errors of a specification that is not valid
     */
    CompletableFuture<SetMetricAlertResult> setMetricAlert(
        AuthenticatedPrincipal principal, String name, String specification);

    /**
     * Removes a metric alert; removing an unknown name is not an error.
     *
     * @param session the session removing the alert
     * @param name the name of the alert
     * @return completes when the alert is removed
     */
    CompletableFuture<Void> removeMetricAlert(SessionDescription session, String name);
}
