package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.parser.condition.MetricCondition;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Model of the metric alert.
 *
 */
@Immutable
public final class MetricAlertModel {

    private final long alertId;
    private final AuthenticatedPrincipal principal;
    private final String metricName;
    private final String serverName;
    private final List<PathElement> pathElements;
    private final MetricCondition whereCondition;
    private final Set<String> suppressedDimensions;
    private final boolean areAllDimensionsSuppressed;
    private final MetricCondition disableUntilCondition;
    private final TopicSpecification specification;
    private final InternalMetricAlert alert;

    /**
     * Constructor
     *
     * @param alert the original metric alert
     * @param metricId the id of the alert
     * @param principal the principal of the alert
     * @param metricName the name of the metric
     * @param serverName the name of the specific server
     * @param pathElements the path elements of this alert
     * @param whereCondition the where condition
     * @param suppressedDimensions the suppressed dimensions
     * @param areAllDimensionsSuppressed are all dimensions suppressed
     * @param disableUntilCondition the disable until condition
     * @param specification the topic specification
     */
    public MetricAlertModel(
        final InternalMetricAlert alert,
        final long metricId,
        final AuthenticatedPrincipal principal,
        final String metricName,
        final String serverName,
        final List<PathElement> pathElements,
        final MetricCondition whereCondition,
        final Set<String> suppressedDimensions,
        final boolean areAllDimensionsSuppressed,
        final MetricCondition disableUntilCondition,
        final TopicSpecification specification) {
        this.alert = alert;
        this.alertId = metricId;
        this.principal = principal;
        this.metricName = metricName;
        this.serverName = serverName;
        this.pathElements = pathElements;
        this.whereCondition = whereCondition;
        this.suppressedDimensions = suppressedDimensions;
        this.areAllDimensionsSuppressed = areAllDimensionsSuppressed;
        this.disableUntilCondition = disableUntilCondition;
        this.specification = specification;
    }

    /**
     * @return The original metric alert
     */
    public InternalMetricAlert getAlert() {
        return alert;
    }

    /**
     * @return The name of the metric
     */
    public String getMetricName() {
        return metricName;
    }

    /**
     * @return The name of the server
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return The principal for this alert
     */
    public AuthenticatedPrincipal getPrincipal() {
        return principal;
    }

    /**
     * @param value the byte value used to build the index
     * @return The path of this alert
     * @throws IOException in case of I/O error
     * @throws InvalidCborException if a CBOR structure is invalid
     */
    public String getPathWithValue(final IBytes value) throws IOException, InvalidCborException {
        // A fresh index is built on every call. Each element appends its text in order, so the
        // elements add no separators of their own.
        final CborIndex.Cursor cursor = CborIndex.buildIndex(value).createCursor(value);
        final StringBuilder builder = new StringBuilder();
        for (PathElement element: pathElements) {
            builder.append(element.get(cursor));
        }
        return builder.toString();
    }

    /**
     * @return The path of this alert with no value
     */
    public String getPathWithoutValue() {
        // Pointer elements appear in their bracketed form, so this gives a readable template
        // rather than a resolved path.
        final StringBuilder builder = new StringBuilder();
        for (PathElement element: pathElements) {
            builder.append(element.toString());
        }
        return builder.toString();
    }

    /**
     * @return Whether this path is statically known
     */
    public boolean isPathStaticallyKnown() {
        // An empty path counts as statically known.
        for (PathElement element: pathElements) {
            if (!element.isStatic()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param sample the sample to check against
     * @return Whether the where condition matches this sample
     */
    public boolean matchesWhereCondition(final Metrics.MetricSample sample) {
        // With no where clause, every sample matches.
        return whereCondition == null || whereCondition.matches(sample);
    }

    /**
     * @param sample the sample to check against
     * @return Whether the disable until condition matches this sample
     */
    public boolean matchesDisableUntilCondition(final Metrics.MetricSample sample) {
        // With no disable-until clause, no sample ever matches, so the alert is never disabled.
        return disableUntilCondition != null && disableUntilCondition.matches(sample);
    }

    /**
     * @param sample the sample to create the key for
     * @return The key for this sample
     */
    public Object createKey(final Metrics.MetricSample sample) {
        // With all dimensions suppressed, every sample maps to the same empty key.
        if (areAllDimensionsSuppressed) {
            return Collections.emptyMap();
        } else {
            final Map<String, String> unsuppressedDimensions = new HashMap<>();
            // Label names and values are parallel lists matched by index. For example, names
            // [host, port], values [a, 80] and suppressed {port} give {host=a}.
            for (int i = 0; i < sample.getLabelNames().size(); i++) {
                final String labelName = sample.getLabelNames().get(i);
                if (!suppressedDimensions.contains(labelName)) {
                    final String labelValue = sample.getLabelValues().get(i);
                    unsuppressedDimensions.put(labelName, labelValue);
                }
            }
            return unsuppressedDimensions;
        }
    }

    /**
     * @return Whether this alert has a "disable until" clause
     */
    public boolean hasDisablementClause() {
        return disableUntilCondition != null;
    }

    /**
     * @return The alert id
     */
    public long getAlertId() {
        return alertId;
    }

    /**
     * @return The topic specification representing this alert
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MetricAlertModel that = (MetricAlertModel) o;
        // Equality and hash use only the id and the original alert. The parsed parts are built
        // from that alert and are left out.
        return alertId == that.alertId && Objects.equals(alert, that.alert);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertId, alert);
    }

    @Override
    public String toString() {
        return "MetricAlertModel["
            + "alertId=" + alertId +
            ", name='" + alert.getName() + "'" +
            ", specification='" + alert.getSpecification() + "'" +
            ", principal='" + alert.getPrincipal() + "'" +
            ']';
    }
}
