/*
 * Holds the alerts returned by a list request. The constructor copies the given collection, so
 * later changes to the caller's collection do not show through. getAlerts hands out a read-only
 * view typed as the public alert interface, while the stored elements keep their internal type for
 * serialisation.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of listing the metric alerts.
 *
 */
@Immutable
public final class ListMetricAlertsResult {

    /**
     * The alerts in this result.
     */
    private final List<InternalMetricAlert> alerts;

    /**
     * Constructor.
     * @param alerts The alerts in this result
     */
    public ListMetricAlertsResult(Collection<InternalMetricAlert> alerts) {
        // Copying here is what keeps the result immutable, and a null collection fails at this
        // point.
        this.alerts = new ArrayList<>(alerts);
    }

    /**
     * @return The alerts
     */
    public List<Metrics.MetricAlert> getAlerts() {
        // The view is read-only, but it still holds the same alert objects that are stored.
        return Collections.unmodifiableList(alerts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ListMetricAlertsResult that = (ListMetricAlertsResult) o;
        // Equality depends only on the alert lists, which are compared element by element in
        // order.
        return Objects.equals(alerts, that.alerts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alerts);
    }

    @Override
    public String toString() {
        return "ListMetricAlertsResult[" +
            "alerts=" + alerts +
            ']';
    }
}
