package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Interfaces for both a SessionMetricCollectorServices, and the
 * part of the MetricCollectorMatcher generic functionality
 * that is specific to the Session collectors.
 */
interface SessionMetricCollectorMatcher
        extends SessionMetricCollectorServices,
        MetricCollectorMatcher<Metrics.SessionMetricCollector, Query<SessionProperties>, ErrorReportList, ErrorReportList> {
}
