/*
 * Combines topic metric collector services with a generic matcher over topic collectors and
 * internal topic selectors, and adds PicoContainer's start and stop lifecycle.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import org.picocontainer.Startable;

interface TopicMetricCollectorMatcher extends TopicMetricCollectorServices,
    MetricCollectorMatcher<
        Metrics.TopicMetricCollector,
        InternalTopicSelector,
        IllegalArgumentException,
        Void>,
    Startable {
}
