package com.dortaria.diffusion.statistics;

/**
 * Represents a metric that is backed by a long.
 *
 */
@FunctionalInterface
public interface LongMetric {

    /**
     * Get the numeric value of the metric.
     *
     * @return metric value.
     */
    long longValue();
}
