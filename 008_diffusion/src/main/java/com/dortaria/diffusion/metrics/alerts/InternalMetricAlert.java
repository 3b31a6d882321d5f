package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/**
 * Alert to trigger when a metric meets certain conditions.
 * <p>
 * Hidden interface containing extra details.
 *
 */
public interface InternalMetricAlert extends Metrics.MetricAlert {

    /**
     * @return Authenticated principal
     */
    AuthenticatedPrincipal getAuthenticatedPrincipal();
}
