package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The metrics of all the measured entities of a class: the metric names,
 * and for each list of dimension labels, the values of each list of
 * dimension values, one for each metric name.
 */
@Immutable
public final class MeasuredEntityClassMetrics {

    private final List<String> theMetricNames;
    private final Map<List<String>, LongValuesMap<List<String>>> theMetrics;

    /**
     * Constructor.
     *
     * @param metricNames the metric names
     * @param metrics the values, by dimension labels and dimension values
     */
    public MeasuredEntityClassMetrics(
        List<String> metricNames,
        Map<List<String>, LongValuesMap<List<String>>> metrics) {
        theMetricNames = Collections.unmodifiableList(metricNames);
        theMetrics = Collections.unmodifiableMap(metrics);
    }

    /**
     * @return the metric names
     */
    public List<String> getMetricNames() {
        return theMetricNames;
    }

    /**
     * @return the values, by dimension labels and dimension values
     */
    public Map<List<String>, LongValuesMap<List<String>>> getMetrics() {
        return theMetrics;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MeasuredEntityClassMetrics[").append(theMetricNames);
        theMetrics.forEach((labels, values) -> {
            sb.append(", ").append(labels).append('{');
            values.forEach((dimensions, v) ->
                sb.append(dimensions).append('=').append(java.util.Arrays.toString(v)).append(' '));
            sb.append('}');
        });
        return sb.append(']').toString();
    }
}
