/*
 * Exposes session and topic metric collector management over JMX by forwarding each call to the
 * matching collector services. start registers the bean with the management service under
 * "MetricCollectors", and reads return the service's collector list directly. Each put builds a
 * collector value and hands it to the service with a null session description, then blocks on the
 * returned future through getResult. The three public session put overloads all reach one private
 * method and differ only in how the group-by properties are wrapped in a list. Failures surface as
 * IllegalArgumentException when the cause is one or when a session put reports errors, and as
 * RuntimeException otherwise.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.MetricCollectorsMXBean;
import com.dortaria.diffusion.types.ErrorReportList;
import org.picocontainer.Startable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.Immutable;

/**
 * JMX Implementation of the {@link MetricCollectorsMXBean}
 */
@Immutable
public final class MetricCollectorsMXBeanImpl implements MetricCollectorsMXBean, Startable {

    /**
     * Both services are shared with the rest of the server; this bean holds no collector state of
     * its own, so every read and write reflects the services' current contents.
     */
    private final SessionMetricCollectorServices sessionMetricCollectorServices;
    private final TopicMetricCollectorServices topicMetricCollectorServices;

    private final ManagementService management;

    /**
     * Creates a new instance
     * @param management the service to use for JMX registration
     * @param sessionMetricCollectorServices the service for session metric collector operations
     * @param topicMetricCollectorServices the service for topic metric collector operations
     */
    public MetricCollectorsMXBeanImpl(
            final ManagementService management,
            final SessionMetricCollectorServices sessionMetricCollectorServices,
            final TopicMetricCollectorServices topicMetricCollectorServices) {
        this.management = management;
        this.sessionMetricCollectorServices = sessionMetricCollectorServices;
        this.topicMetricCollectorServices = topicMetricCollectorServices;
    }

    @Override
    public void start() {
        // Registration happens in start rather than in the constructor, so the bean only becomes
        // reachable over JMX once the container starts it; stop does nothing.
        management.register(this, MetricCollectorsMXBean.class, "MetricCollectors");
    }

    @Override
    public void stop() {
    }

    @Override
    public List<Metrics.SessionMetricCollector> getSessionMetricCollectors() {
        return sessionMetricCollectorServices.getCollectors();
    }

    @Override
    public void putSessionMetricCollector(
            String name,
            boolean exportToPrometheus,
            int maximumGroups,
            boolean removeMetricsWithNoMatches,
            String sessionFilter) {
        // No group-by properties: the collector is built with an empty list.
        putSessionMetricCollector(
                name, exportToPrometheus, maximumGroups, removeMetricsWithNoMatches, sessionFilter,
                Collections.emptyList());
    }

    @Override
    public void putSessionMetricCollector(
            String name,
            boolean exportToPrometheus,
            int maximumGroups,
            boolean removeMetricsWithNoMatches,
            String sessionFilter,
            String groupByProperty) {
        // Collections.singletonList gives an immutable one-element list holding the single
        // group-by property.
        putSessionMetricCollector(
                name, exportToPrometheus, maximumGroups, removeMetricsWithNoMatches, sessionFilter,
                Collections.singletonList(groupByProperty));
    }

    @Override
    public void putSessionMetricCollector(
            String name,
            boolean exportToPrometheus,
            int maximumGroups,
            boolean removeMetricsWithNoMatches,
            String sessionFilter,
            String groupByProperty1,
            String groupByProperty2) {
        // Arrays.asList keeps the two properties in the order given, so groupByProperty1 comes
        // before groupByProperty2.
        putSessionMetricCollector(
                name,
                exportToPrometheus,
                maximumGroups,
                removeMetricsWithNoMatches,
                sessionFilter,
                Arrays.asList(
                        groupByProperty1,
                        groupByProperty2));
    }

    private void putSessionMetricCollector(
            final String name,
            final boolean exportToPrometheus,
            final int maximumGroups,
            final boolean removeMetricsWithNoMatches,
            final String sessionFilter,
            final List<String> groupByProperties) {
        // The session description is null because no client session is making this call; getResult
        // waits up to ten seconds for the service to answer.
        final ErrorReportList result = getResult(
                sessionMetricCollectorServices.put(
                        null,
                        new SessionMetricCollectorImpl(
                                name,
                                exportToPrometheus,
                                maximumGroups,
                                removeMetricsWithNoMatches,
                                sessionFilter,
                                groupByProperties)));
        // Any result other than SUCCESS becomes an IllegalArgumentException whose message carries
        // the reported errors. For example, a filter that fails to parse completes the future
        // normally with an error list, and that list ends up in this message.
        if (!result.equals(ErrorReportList.SUCCESS)) {
            throw new IllegalArgumentException("Invalid session filter : " + result.getErrors());
        }
    }

    @Override
    public void removeSessionCollector(String name) {
        // The future carries no value; getResult is called only to wait for completion and to
        // rethrow any failure.
        getResult(sessionMetricCollectorServices.remove(null, name));
    }

    @Override
    public List<Metrics.TopicMetricCollector> getTopicMetricCollectors() {
        return topicMetricCollectorServices.getCollectors();
    }

    @Override
    public void putTopicMetricCollector(
            String name,
            boolean exportToPrometheus,
            int maximumGroups,
            String topicSelector,
            boolean groupByTopicType,
            boolean groupByTopicView,
            int groupByPathPrefixParts) {
        // The constructor takes groupByPathPrefixParts before groupByTopicView, the reverse of
        // this method's parameter order. Errors such as a bad selector arrive as an exceptionally
        // completed future, and getResult turns them into exceptions.
        getResult(
                topicMetricCollectorServices.put(
                        null,
                        new TopicMetricCollectorImpl(
                                name,
                                exportToPrometheus,
                                maximumGroups,
                                topicSelector,
                                groupByTopicType,
                                groupByPathPrefixParts,
                                groupByTopicView)));
    }

    @Override
    public void removeTopicCollector(String name) {
        getResult(topicMetricCollectorServices.remove(null, name));
    }

    /**
     * Waits for a service future and converts its failures into unchecked exceptions. If the
     * future fails with an IllegalArgumentException, that same exception is rethrown unchanged.
     * Any other cause becomes a RuntimeException whose message is the cause's toString, without
     * the cause attached. An interrupt or the ten-second timeout is wrapped the same way.
     */
    private static <T> T getResult(final CompletableFuture<T> cf) {
            try {
                return cf.get(10L, TimeUnit.SECONDS);
            } catch (ExecutionException ex) {
                final Throwable t = ex.getCause();
                if (t instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) t;
                }
                throw new RuntimeException(t.toString());
            } catch (InterruptedException | TimeoutException ex) {
                throw new RuntimeException(ex.toString());
            }
    }
}
