package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;
import com.dortaria.diffusion.management.PName;

import java.util.List;

/**
 * MXBean for the metric collector management service.
 *
 */
@DocumentedMBean(
    type = "MetricCollectors",
    objectNameFormat = "com.dortaria.diffusion:"
        + "type=MetricCollectors,server=\"server_name\"")
@Description("Metric collectors.")
public interface MetricCollectorsMXBean {

    /**
     * The session metric collectors.
     *
     * @return a list of session metric collectors
     */
    @Description("The session metric collectors.")
    List<Metrics.SessionMetricCollector> getSessionMetricCollectors();

    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param removeMetricsWithNoMatches    {@code true} if metrics for groups
     *                                  with no matching sessions should be
     *                                  removed. The most common reason for this
     *                                  is that the connection has closed.
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    default void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter) {
        // Omitting maximumGroups means passing Integer.MAX_VALUE, so in practice the limit never
        // caps the number of groups. The value goes third, between exportToPrometheus and
        // removeMetricsWithNoMatches, to match the abstract overload that takes maximumGroups.
        // Implementations only have to provide the abstract overloads, and every default overload
        // funnels into one of them. Over JMX each overload is a separate operation identified by
        // its parameter signature, so adding or reordering parameters changes what management
        // clients see and must call. Keep the defaults identical across the three session overload
        // pairs, so that a collector put with or without a limit behaves the same apart from the
        // limit.
        putSessionMetricCollector(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            removeMetricsWithNoMatches,
            sessionFilter);
    }

    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param maximumGroups         the maximum number of groups
     * @param removeMetricsWithNoMatches    {@code true} if metrics should be
     *                                  removed when there are no matching
     *                                  sessions
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("maximumGroups")
        @Description("The maximum number of groups maintained by the metric collector.")
        int maximumGroups,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter);


    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param removeMetricsWithNoMatches    {@code true} if metrics for groups
     *                                  with no matching sessions should be
     *                                  removed. The most common reason for this
     *                                  is that the connection has closed.
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     * @param groupByProperty       the property to use to group by
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    default void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter,
        @PName("groupByProperty")
        @Description("Session property used to partition the collected metrics.")
        String groupByProperty) {

        // This has the same defaulting as the four-argument form: Integer.MAX_VALUE stands for no
        // practical group limit and is inserted as the third argument. groupByProperty is passed
        // through unchanged, including null or empty values, so any meaning of those is left to
        // the implementing overload. Each put is documented as replacing any collector with the
        // same name, so using this overload on an existing collector sets its maximumGroups to
        // Integer.MAX_VALUE rather than keeping the earlier limit. The last two arguments are
        // adjacent Strings, so swapping sessionFilter and groupByProperty would still compile.
        // Their order must follow the abstract signature.
        putSessionMetricCollector(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            removeMetricsWithNoMatches,
            sessionFilter,
            groupByProperty);
    }

    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param maximumGroups         the maximum number of groups
     * @param removeMetricsWithNoMatches    {@code true} if metrics should be
     *                                  removed when there are no matching
     *                                  sessions
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     * @param groupByProperty       the property to use to group by
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("maximumGroups")
        @Description("The maximum number of groups maintained by the metric collector.")
        int maximumGroups,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter,
        @PName("groupByProperty")
        @Description("Session property used to partition the collected metrics.")
        String groupByProperty);

    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param removeMetricsWithNoMatches    {@code true} if metrics for groups
     *                                  with no matching sessions should be
     *                                  removed. The most common reason for this
     *                                  is that the connection has closed.
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     * @param groupByProperty       the property to use to group by
     * @param groupByProperty2      the property to use to group by
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    default void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter,
        @PName("groupByProperty")
        @Description("Session property used to partition the results.")
        String groupByProperty,
        @PName("groupByProperty2")
        @Description("Session property used to further partition the results.")
        String groupByProperty2) {

        // This delegates to the seven-argument abstract form with Integer.MAX_VALUE as
        // maximumGroups. sessionFilter, groupByProperty and groupByProperty2 are three consecutive
        // Strings, so the compiler cannot catch a swap between them. Keep them in the abstract
        // method's order: the first property gives the primary partition and the second refines
        // it. For example, grouping by two properties with three and four distinct values can
        // produce up to twelve groups, and the implicit limit never restricts that.
        putSessionMetricCollector(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            removeMetricsWithNoMatches,
            sessionFilter,
            groupByProperty,
            groupByProperty2);
    }

    /**
     * Add a session metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param maximumGroups         the maximum number of groups
     * @param removeMetricsWithNoMatches    {@code true} if metrics should be
     *                                  removed when there are no matching
     *                                  sessions
     * @param sessionFilter         the session filter determining the sessions
     *                                  to collect
     * @param groupByProperty       the property to use to group by
     * @param groupByProperty2      the property to use to group by
     */
    @Impact(1)
    @Description("Add a session metric collector, replacing any with the same name.")
    void putSessionMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("maximumGroups")
        @Description("The maximum number of groups maintained by the metric collector.")
        int maximumGroups,
        @PName("removeMetricsWithNoMatches")
        @Description("Whether metrics should be removed when there are no matching sessions.")
        boolean removeMetricsWithNoMatches,
        @PName("sessionFilter")
        @Description("Session filter used to select the sessions to collect.")
        String sessionFilter,
        @PName("groupByProperty")
        @Description("Session property used to partition the results.")
        String groupByProperty,
        @PName("groupByProperty2")
        @Description("Session property used to further partition the results.")
        String groupByProperty2);

    /**
     * Removes a session metric collector.
     *
     * @param name the name of the collector
     */
    @Impact(1)
    @Description("Remove the sesion metric collector with the given name.")
    void removeSessionCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name);

    /**
     * The topic metric collectors.
     *
     * @return a list of topic metric collectors
     */
    @Description("The topic metric collectors.")
    List<Metrics.TopicMetricCollector> getTopicMetricCollectors();

    /**
     * Add a topic metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param topicSelector         the topic selector determining the topics
     *                                  to collect
     * @param groupByTopicType      {@code true} if the collected metrics should
     *                                  be partitioned by topic type
     */
    @Impact(1)
    @Description("Add a topic metric collector, replacing any with the same name.")
    default void putTopicMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("topicSelector")
        @Description("Topic selector used to select the topics to collect.")
        String topicSelector,
        @PName("groupByTopicType")
        @Description("Whether the collected metrics should be partitioned by topic type.")
        boolean groupByTopicType) {

        // The four-argument topic form fills in three defaults: Integer.MAX_VALUE for
        // maximumGroups, false for groupByTopicView and 0 for groupByPathPrefixParts. Metrics are
        // therefore not split by view, and no leading path parts are used for grouping. This calls
        // the seven-argument abstract method directly rather than chaining through the
        // six-argument default, so changing the defaults there does not affect this method. The
        // two int arguments (MAX_VALUE and 0) are adjacent and of the same type, and so are the
        // two booleans, so a swap compiles silently. For instance, exchanging the ints would set a
        // group limit of 0.
        putTopicMetricCollector(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            topicSelector,
            groupByTopicType,
            false,
            0);
    }

    /**
     * Add a topic metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param maximumGroups         the maximum number of groups
     * @param topicSelector         the topic selector determining the topics
     *                                  to collect
     * @param groupByTopicType      {@code true} if the collected metrics should
     *                                  be partitioned by topic type
     * @param groupByPathPrefixParts    the number of parts of the path prefix
     *                                  to group by
     */
    @Impact(1)
    @Description("Add a topic metric collector, replacing any with the same name.")
    default void putTopicMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("maximumGroups")
        @Description("The maximum number of groups maintained by the metric collector.")
        int maximumGroups,
        @PName("topicSelector")
        @Description("Topic selector used to select the topics to collect.")
        String topicSelector,
        @PName("groupByTopicType")
        @Description("Whether the collected metrics should be partitioned by topic type.")
        boolean groupByTopicType,
        @PName("groupByPathPrefixParts")
        @Description("The number of leading parts of the topic path to group by.")
        int groupByPathPrefixParts) {

        // This adds the groupByTopicView default of false, inserted between groupByTopicType and
        // groupByPathPrefixParts to follow the abstract signature. The caller's maximumGroups and
        // groupByPathPrefixParts pass through unchanged. Unlike the session methods, the topic
        // selector comes after maximumGroups here. With groupByTopicType true and
        // groupByPathPrefixParts 2, metrics are partitioned by type and by the first two parts of
        // the topic path, but this overload never partitions them by view.
        putTopicMetricCollector(
            name,
            exportToPrometheus,
            maximumGroups,
            topicSelector,
            groupByTopicType,
            false,
            groupByPathPrefixParts);
    }

    /**
     * Add a topic metric collector or update an existing one.
     *
     * @param name                  the name of the collector
     * @param exportToPrometheus    {@code true} if the collector should be
     *                                  exposed through the Prometheus gateway
     * @param maximumGroups         the maximum number of groups
     * @param topicSelector         the topic selector determining the topics
     *                                  to collect
     * @param groupByTopicType      {@code true} if the collected metrics should
     *                                  be partitioned by topic type
     * @param groupByTopicView      {@code true} if the collected metrics should
     *                                  be partitioned by topic view
     * @param groupByPathPrefixParts    the number of parts of the path prefix
     *                                  to group by
     */
    @Impact(1)
    @Description("Add a topic metric collector, replacing any with the same name.")
    void putTopicMetricCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name,
        @PName("exportToPrometheus")
        @Description("Whether the metric collector should be exposed through the Prometheus gateway.")
        boolean exportToPrometheus,
        @PName("maximumGroups")
        @Description("The maximum number of groups maintained by the metric collector.")
        int maximumGroups,
        @PName("topicSelector")
        @Description("Topic selector used to select the topics to collect.")
        String topicSelector,
        @PName("groupByTopicType")
        @Description("Whether the collected metrics should be partitioned by topic type.")
        boolean groupByTopicType,
        @PName("groupByTopicView")
        @Description("Whether the collected metrics should be partitioned by topic view.")
        boolean groupByTopicView,
        @PName("groupByPathPrefixParts")
        @Description("The number of leading parts of the topic path to group by.")
        int groupByPathPrefixParts);

    /**
     * Removes a topic metric collector.
     *
     * @param name the name of the collector
     */
    @Impact(1)
    @Description("Remove the topic metric collector with the given name.")
    void removeTopicCollector(
        @PName("name")
        @Description("Metric collector name.")
        String name);

}
