package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.session.Feature;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * Feature that manages the metric collectors of the server and reads its metrics.
 */
public interface Metrics extends Feature {

    /**
     * Add or replace a session metric collector.
     *
     * @param collector the collector
     * @return a future that completes when the server has the collector; it fails with an
     *         {@link com.dortaria.diffusion.client.features.InvalidFilterException} if the session
     *         filter is invalid
     */
    CompletableFuture<?> putSessionMetricCollector(SessionMetricCollector collector);

    /**
     * Remove a session metric collector.
     *
     * @param name the name of the collector
     * @return a future that completes when the server has removed it
     */
    CompletableFuture<?> removeSessionMetricCollector(String name);

    /**
     * @return a future that completes with the session metric collectors of the server
     */
    CompletableFuture<List<SessionMetricCollector>> listSessionMetricCollectors();

    /**
     * Add or replace a topic metric collector.
     *
     * @param collector the collector
     * @return a future that completes when the server has the collector
     */
    CompletableFuture<?> putTopicMetricCollector(TopicMetricCollector collector);

    /**
     * Remove a topic metric collector.
     *
     * @param name the name of the collector
     * @return a future that completes when the server has removed it
     */
    CompletableFuture<?> removeTopicMetricCollector(String name);

    /**
     * @return a future that completes with the topic metric collectors of the server
     */
    CompletableFuture<List<TopicMetricCollector>> listTopicMetricCollectors();

    /**
     * @return a new request for the metrics of the server
     */
    MetricsRequest metricsRequest();

    /**
     * Add or replace a metric alert: while the specification holds for a metric of the server,
     * the server writes an alert topic.
     *
     * @param name the name of the alert
     * @param specification the specification of the alert
     * @return a future that completes when the server has the alert; it fails with a
     *         {@link com.dortaria.diffusion.client.features.ScriptException} if the
     *         specification is invalid
     */
    CompletableFuture<?> setMetricAlert(String name, String specification);

    /**
     * @return a future that completes with the metric alerts of the server
     */
    CompletableFuture<List<MetricAlert>> listMetricAlerts();

    /**
     * Remove a metric alert.
     *
     * @param name the name of the alert
     * @return a future that completes when the server has removed it
     */
    CompletableFuture<?> removeMetricAlert(String name);

    /**
     * The common properties of metric collectors.
     */
    interface MetricCollector {

        /**
         * @return the name of the collector
         */
        String getName();

        /**
         * @return whether the collected metrics are exported to Prometheus
         */
        boolean exportsToPrometheus();

        /**
         * @return the most groups the collector keeps
         */
        int maximumGroups();
    }

    /**
     * Collects metrics of the sessions that match a session filter.
     */
    interface SessionMetricCollector extends MetricCollector {

        /**
         * @return the session filter
         */
        String getSessionFilter();

        /**
         * @return the session properties the metrics are grouped by
         */
        List<String> getGroupByProperties();

        /**
         * @return whether the metrics of a group are removed when no session matches it
         */
        boolean removesMetricsWithNoMatches();

        /**
         * A builder of session metric collectors.
         */
        interface Builder {

            /**
             * @param export whether the metrics are exported to Prometheus; false by default
             * @return this builder
             */
            Builder exportToPrometheus(boolean export);

            /**
             * @param limit the most groups the collector keeps, at least 1; no limit by default
             * @return this builder
             */
            Builder maximumGroups(int limit);

            /**
             * @param remove whether the metrics of a group are removed when no session matches
             *        it; false by default
             * @return this builder
             */
            Builder removeMetricsWithNoMatches(boolean remove);

            /**
             * @param propertyNames the session properties the metrics are grouped by; none by
             *        default
             * @return this builder
             */
            Builder groupByProperties(List<String> propertyNames);

            /**
             * @param name the name of the collector
             * @param sessionFilter the session filter
             * @return a collector with the settings of this builder
             * @throws IllegalArgumentException if the name is empty
             */
            SessionMetricCollector create(String name, String sessionFilter);
        }
    }

    /**
     * Collects metrics of the topics that match a topic selector.
     */
    interface TopicMetricCollector extends MetricCollector {

        /**
         * @return the topic selector
         */
        String getTopicSelector();

        /**
         * @return whether the metrics are grouped by topic type
         */
        boolean groupsByTopicType();

        /**
         * @return whether the metrics are grouped by the topic view that made the topic
         */
        boolean groupsByTopicView();

        /**
         * @return the number of leading path parts the metrics are grouped by, 0 for none
         */
        int groupByPathPrefixParts();

        /**
         * A builder of topic metric collectors.
         */
        interface Builder {

            /**
             * @param export whether the metrics are exported to Prometheus; false by default
             * @return this builder
             */
            Builder exportToPrometheus(boolean export);

            /**
             * @param limit the most groups the collector keeps, at least 1; no limit by default
             * @return this builder
             */
            Builder maximumGroups(int limit);

            /**
             * @param groupByTopicType whether the metrics are grouped by topic type; false by
             *        default
             * @return this builder
             */
            Builder groupByTopicType(boolean groupByTopicType);

            /**
             * @param groupByTopicView whether the metrics are grouped by the topic view that made
             *        the topic; false by default
             * @return this builder
             */
            Builder groupByTopicView(boolean groupByTopicView);

            /**
             * @param parts the number of leading path parts the metrics are grouped by; 0, the
             *        default, for none
             * @return this builder
             */
            Builder groupByPathPrefixParts(int parts);

            /**
             * @param name the name of the collector
             * @param topicSelector the topic selector
             * @return a collector with the settings of this builder
             * @throws IllegalArgumentException if the name is empty, the selector is invalid or
             *         the number of path parts is negative
             */
            TopicMetricCollector create(String name, String topicSelector);
        }
    }

    /**
     * A metric alert: a specification the server checks against its metrics.
     */
    interface MetricAlert {

        /**
         * @return the name of the alert
         */
        String getName();

        /**
         * @return the specification of the alert
         */
        String getSpecification();

        /**
         * @return the principal that set the alert
         */
        String getPrincipal();
    }

    /**
     * A request for the metrics of the server, or of the servers of its cluster. Each method
     * returns a new request; a request asks all servers for all metrics until told otherwise.
     */
    interface MetricsRequest {

        /**
         * @param server the name of a server
         * @return a request for the metrics of that server
         */
        MetricsRequest server(String server);

        /**
         * @return a request for the metrics of the server the session is connected to
         */
        MetricsRequest currentServer();

        /**
         * @param filters the names of the metrics wanted; empty for all
         * @return a request for the metrics of those names
         */
        MetricsRequest filter(Set<String> filters);

        /**
         * @param filter a pattern that the names of the metrics wanted match
         * @return a request for the metrics whose names match the pattern
         */
        MetricsRequest filter(Pattern filter);

        /**
         * @return a future that completes with the metrics of the request
         */
        CompletableFuture<MetricsResult> fetch();
    }

    /**
     * The result of a metrics request.
     */
    interface MetricsResult {

        /**
         * @return the names of the servers with metrics in the result
         */
        Set<String> getServerNames();

        /**
         * @param serverName the name of a server
         * @return the metrics of the server, empty if it has none in the result
         */
        List<MetricSampleCollection> getMetrics(String serverName);
    }

    /**
     * The kinds of metric.
     */
    enum MetricType {
        /** A count that only rises. */
        COUNTER,
        /** A value that rises and falls. */
        GAUGE,
        /** Information about the source. */
        INFO,
        /** A histogram. */
        HISTOGRAM,
        /** A histogram of a value that rises and falls. */
        GAUGE_HISTOGRAM,
        /** A set of states. */
        STATE_SET,
        /** A summary. */
        SUMMARY,
        /** Of no known kind. */
        UNKNOWN
    }

    /**
     * The samples of one metric.
     */
    interface MetricSampleCollection {

        /**
         * @return the name of the metric
         */
        String getName();

        /**
         * @return the unit of the metric
         */
        String getUnit();

        /**
         * @return the kind of metric
         */
        MetricType getType();

        /**
         * @return the samples
         */
        List<MetricSample> getSamples();
    }

    /**
     * One sample of a metric, with the labels that identify it.
     */
    interface MetricSample {

        /**
         * @return the names of the labels, in the order of {@link #getLabelValues()}
         */
        List<String> getLabelNames();

        /**
         * @return the values of the labels, in the order of {@link #getLabelNames()}
         */
        List<String> getLabelValues();

        /**
         * @return the value of the sample
         */
        double getValue();
    }
}
