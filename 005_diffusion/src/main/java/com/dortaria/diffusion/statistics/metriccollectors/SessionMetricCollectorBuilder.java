package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of session metric collectors.
 */
@NotThreadSafe
public final class SessionMetricCollectorBuilder implements Metrics.SessionMetricCollector.Builder {
}
