/*
 * Holds the counters for one group of topics as LongAdderMetric fields. They can be read through a
 * name-keyed map given to the base class or through a JMX bean registered under the collector name
 * plus group-by properties. An instance built with a null collector name is unfiltered and is the
 * only kind that answers getTopicCount. registerMBean and unregisterMBean derive the same
 * ObjectName properties from parallel key and value lists, so unregistering needs exactly the
 * lists used at registration.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.TopicMetricsMXBean;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of TopicMetrics.
 *
 */
@ThreadSafe
public final class TopicMetricsImpl extends AbstractMetricsImpl
    implements SimpleTopicMetrics, ServerTopicCount {
    private static final String JMX_TYPE = "TopicMetrics";

    // Current number of topics known
    private final LongAdderMetric count = new LongAdderMetric();

    // Total number of topic subscriptions
    private final LongAdderMetric subscriptions = new LongAdderMetric();

    // Total number of subscribers across all topics
    private final LongAdderMetric subscribers = new LongAdderMetric();

    // Total number of bytes used for the topic values
    private final LongAdderMetric bytes = new LongAdderMetric();

    // Total number of bytes used for the topic values that are persisted
    private final LongAdderMetric persistenceBytes = new LongAdderMetric();

    // Total number of topics (all time)
    private final LongAdderMetric total = new LongAdderMetric();

    // Total number of subscriber updates
    private final LongAdderMetric subscriberUpdates = new LongAdderMetric();

    // Total number of bytes for subscriber updates
    private final LongAdderMetric subscriberUpdateBytes = new LongAdderMetric();

    // Total number of compressed bytes for subscriber updates
    private final LongAdderMetric subscriberUpdateCompressedBytes =
        new LongAdderMetric();

    // Total number of value updates
    private final LongAdderMetric valueUpdates = new LongAdderMetric();

    // Total number of delta updates
    private final LongAdderMetric deltaUpdates = new LongAdderMetric();

    // Total value bytes (sum of value sizes of all updates)
    private final LongAdderMetric valueBytes = new LongAdderMetric();

    // Total delta bytes (sum of delta sizes of all updates)
    private final LongAdderMetric deltaBytes = new LongAdderMetric();

    // Total number of values
    private final LongAdderMetric valueCount = new LongAdderMetric();

    /**
     * Constructor.
     */
    public TopicMetricsImpl() {
        // A null collector name marks the unfiltered instance that getTopicCount accepts.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param collectorName name of collector that this instance is for
     */
    TopicMetricsImpl(String collectorName) {
        super("topics", collectorName);
    }

    @Override
    protected Map<String, LongMetric> metricsMap() {
        // Each call builds a new map over the same counter objects, so values read through any
        // returned map stay live.
        final Map<String, LongMetric> result = new HashMap<>(13);
        result.put("count", count);
        result.put("total", total);
        result.put("subscriptions", subscriptions);
        result.put("subscribers", subscribers);
        result.put("bytes", bytes);
        result.put("persistence_bytes", persistenceBytes);
        result.put("subscriber_updates", subscriberUpdates);
        result.put("subscriber_update_bytes", subscriberUpdateBytes);
        result.put("subscriber_update_compressed_bytes",
            subscriberUpdateCompressedBytes);
        result.put("value_updates", valueUpdates);
        result.put("delta_updates", deltaUpdates);
        result.put("value_bytes", valueBytes);
        result.put("delta_bytes", deltaBytes);
        result.put("values", valueCount);
        return result;
    }

    @Override
    public void incrementCount() {
        // count goes up and down but total only ever increases: adding three topics and removing
        // one leaves count 2 and total 3.
        count.increment();
        total.increment();
    }

    @Override
    public void decrementCount() {
        count.decrement();
    }

    @Override
    public void addMultiplexerMetrics(
        long nSubscriptions,
        long nSubscribers,
        long nSubscriberUpdates,
        long nSubscriberUpdateBytes,
        long nSubscriberUpdateCompressedBytes) {
        subscriptions.add(nSubscriptions);
        subscribers.add(nSubscribers);
        subscriberUpdates.add(nSubscriberUpdates);
        subscriberUpdateBytes.add(nSubscriberUpdateBytes);
        subscriberUpdateCompressedBytes.add(nSubscriberUpdateCompressedBytes);
    }

    @Override
    public void addBytes(long numBytes) {
        bytes.add(numBytes);
    }

    @Override
    public void addPersistenceBytes(long numBytes) {
        persistenceBytes.add(numBytes);
    }

    @Override
    public void addValueUpdate(int valueLength, int deltaLength) {
        // Value and delta updates add to both byte totals in the same way; only the update counter
        // that is incremented differs.
        valueUpdates.increment();
        valueBytes.add(valueLength);
        deltaBytes.add(deltaLength);
    }

    @Override
    public void addDeltaUpdate(int valueLength, int deltaLength) {
        deltaUpdates.increment();
        valueBytes.add(valueLength);
        deltaBytes.add(deltaLength);
    }

    @Override
    public long getTopicCount() {
        // Collector-specific instances reject this call; only the instance built with a null name
        // answers it.
        if (getCollectorName() != null) {
            // this method is only implemented for unfiltered topic metrics
            throw new UnsupportedOperationException();
        }
        return count.longValue();
    }

    @Override
    public void applyToDifference(
        TopicMetrics other,
        Consumer<TopicMetrics> onlyInThis,
        Consumer<TopicMetrics> onlyInOther) {
        // Treats this single instance as a one-element collection and delegates the comparison to
        // CompositeTopicMetrics.
        CompositeTopicMetrics.applyToDifference(
            this,
            onlyInThis,
            other,
            onlyInOther);
    }

    @Override
    public void addValues(
        int newValuesCount) {
        valueCount.add(newValuesCount);
    }

    @Override
    protected void registerMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        // A new MBeanImpl is registered each time; it reads this instance's counters directly, so
        // it needs no refresh.
        management.register(
            new MBeanImpl(),
            TopicMetricsMXBean.class,
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(
                groupByKeys,
                groupByValues));
    }

    @Override
    protected void unregisterMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        // The type, collector name and properties must match those used at registration for the
        // bean to be found.
        management.unregister(
            JMX_TYPE,
            getCollectorName(),
            additionalProperties(
                groupByKeys,
                groupByValues));
    }

    private static List<Pair<String, String>> additionalProperties(
        final List<String> groupByKeys,
        final List<String> groupByValues) {

        // Keys and values are paired by index, so groupByValues must be at least as long as
        // groupByKeys. For example, keys [prefix, view] with values [p, v] give [(prefix, quoted
        // p), (view, quoted v)].
        return
            IntStream.range(0, groupByKeys.size())
                .mapToObj(i -> quoteProperty(
                    groupByKeys.get(i),
                    groupByValues.get(i)))
                .collect(Collectors.toList());
    }

    private static Pair<String, String> quoteProperty(
        final String key,
        final String value) {

        // The "type" key becomes "Topic Type" and its enum-name value is left unquoted. Every
        // other value passes through ObjectName.quote, which wraps it in quotes and escapes
        // characters, so a path prefix containing a comma, colon or equals sign still forms a
        // legal ObjectName.
        if ("type".equals(key)) {
            return Pair.of("Topic Type", value);
        }
        else {
            return Pair.of(key, ObjectName.quote(value));
        }
    }

    /**
     * Each getter reads the live counter value, so JMX clients always see the current figures.
     */
    private final class MBeanImpl implements TopicMetricsMXBean {
        @Override
        public long getCount() {
            return count.longValue();
        }

        @Override
        public long getTotal() {
            return total.longValue();
        }

        @Override
        public long getSubscriptions() {
            return subscriptions.longValue();
        }

        @Override
        public long getSubscribers() {
            return subscribers.longValue();
        }

        @Override
        public long getBytes() {
            return bytes.longValue();
        }

        @Override
        public long getPersistenceBytes() {
            return persistenceBytes.longValue();
        }

        @Override
        public long getSubscriberUpdates() {
            return subscriberUpdates.longValue();
        }

        @Override
        public long getSubscriberUpdateBytes() {
            return subscriberUpdateBytes.longValue();
        }

        @Override
        public long getSubscriberUpdateCompressedBytes() {
            return subscriberUpdateCompressedBytes.longValue();
        }

        @Override
        public long getValueUpdates() {
            return valueUpdates.longValue();
        }

        @Override
        public long getDeltaUpdates() {
            return deltaUpdates.longValue();
        }

        @Override
        public long getValueBytes() {
            return valueBytes.longValue();
        }

        @Override
        public long getValueCount() {
            return valueCount.longValue();
        }

        @Override
        public long getDeltaBytes() {
            return deltaBytes.longValue();
        }

        @Override
        public double getDeltaCompressionRatio() {
            // Ratio of bytes saved by deltas: 1000 value bytes and 250 delta bytes give 1 -
            // 250/1000 = 0.75. Zero value bytes returns 0.0 instead of dividing by zero.
            final long vb = getValueBytes();
            if (vb == 0L) {
                return 0.0;
            }
            else {
                return 1.0 - ((double) getDeltaBytes()) / vb;
            }
        }
    }
}
