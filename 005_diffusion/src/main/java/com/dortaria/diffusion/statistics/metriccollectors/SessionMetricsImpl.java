/*
 * Thread-safe counters for one group of sessions: open, connected, peak and total sessions, plus
 * inbound and outbound message, billed-message and byte counts. The update methods feed adder
 * metrics, and metricsMap names them for the registry logic in AbstractMetricsImpl. registerMBean
 * and unregisterMBean expose a JMX view through the management service, named by the collector
 * name and the group-by key/value pairs. An optional callback fires when the open count drops to
 * zero, which lets the owner drop the group.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.metrics.SessionMetricsMXBean;
import com.dortaria.diffusion.statistics.LongAccumulatorMetric;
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
 * An implementation of {@link SessionMetrics}.
 */
@ThreadSafe
public final class SessionMetricsImpl extends AbstractMetricsImpl
    implements SimpleSessionMetrics {

    private static final String JMX_TYPE = "SessionMetrics";

    /**
     * Null when the owner keeps the metrics regardless of session count; decrementOpenSessions
     * then never calls back.
     */
    private final Consumer<SessionMetricsImpl> onZeroSessions;

    private final LongAdderMetric open =
        new LongAdderMetric();

    private final LongAdderMetric connected =
        new LongAdderMetric();

    /**
     * Running maximum of the open count, starting at 0.
     */
    private final LongAccumulatorMetric peak =
        new LongAccumulatorMetric(Long::max, 0L);

    private final LongAdderMetric total =
        new LongAdderMetric();

    private final LongAdderMetric inboundBytes =
        new LongAdderMetric();

    private final LongAdderMetric inboundMessages =
        new LongAdderMetric();

    private final LongAdderMetric inboundBilledMessages =
        new LongAdderMetric();

    private final LongAdderMetric outboundBytes =
        new LongAdderMetric();

    private final LongAdderMetric outboundMessages =
        new LongAdderMetric();

    private final LongAdderMetric outboundBilledMessages =
        new LongAdderMetric();

    public SessionMetricsImpl() {
        this(null);
    }

    SessionMetricsImpl(String collectorName) {
        this(collectorName, null);
    }

    SessionMetricsImpl(
        String collectorName,
        Consumer<SessionMetricsImpl> onZeroSessions) {

        super("sessions", collectorName);
        this.onZeroSessions = onZeroSessions;
    }

    /**
     * Builds a new map on each call. The billed counters are listed only when
     * Message.billedCostCalculation(Integer.MAX_VALUE) is not 1, though they are updated either
     * way.
     */
    @Override
    protected Map<String, LongMetric> metricsMap() {
        final Map<String, LongMetric> result = new HashMap<>();
        result.put("open", open);
        result.put("connected", connected);
        result.put("peak", peak);
        result.put("total", total);
        result.put("inbound_bytes", inboundBytes);
        result.put("inbound_messages", inboundMessages);
        result.put("outbound_bytes", outboundBytes);
        result.put("outbound_messages", outboundMessages);
        if (Message.billedCostCalculation(Integer.MAX_VALUE) != 1) {
            result.put("inbound_billed_messages", inboundBilledMessages);
            result.put("outbound_billed_messages", outboundBilledMessages);
        }
        return result;
    }

    /**
     * total counts every opening and is never decreased here. peak then takes the larger of itself
     * and the open count read after the increment. Example: open is 3 and peak is 5, so open
     * becomes 4 and peak stays 5.
     */
    @Override
    public void incrementOpenSessions() {
        total.increment();
        open.increment();
        peak.accumulate(this.open.longValue());
    }

    /**
     * Calls onZeroSessions only when the value read after decrementing is exactly 0: a decrement
     * from 1 fires it, from 2 it does not.
     */
    @Override
    public void decrementOpenSessions() {
        open.decrement();
        if (this.onZeroSessions != null
            && open.longValue() == 0) {
            this.onZeroSessions.accept(this);
        }
    }

    @Override
    public void incrementConnectedSessions() {
        connected.increment();
    }

    @Override
    public void decrementConnectedSessions() {
        connected.decrement();
    }

    @Override
    public void updateInboundMessages(
        long messageCount,
        long billedMessageCount,
        long bytesReceived) {
        inboundMessages.add(messageCount);
        inboundBilledMessages.add(billedMessageCount);
        inboundBytes.add(bytesReceived);
    }

    @Override
    public void updateOutboundMessages(
        long messageCount,
        long billedMessageCount,
        long bytesSent) {
        outboundMessages.add(messageCount);
        outboundBilledMessages.add(billedMessageCount);
        outboundBytes.add(bytesSent);
    }

    @Override
    protected void registerMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        management
            .register(
                new MBeanImpl(),
                SessionMetricsMXBean.class,
                JMX_TYPE,
                getCollectorName(),
                additionalProperties(groupByKeys, groupByValues));
    }

    @Override
    protected void unregisterMBean(
        ManagementService management,
        List<String> groupByKeys,
        List<String> groupByValues) {
        management
            .unregister(
                JMX_TYPE,
                getCollectorName(),
                additionalProperties(groupByKeys, groupByValues));
    }

    /**
     * Pairs each group-by key with its value, both JMX-quoted, and skips positions whose value is
     * null. Example: keys [a, b] with values [x, null] give a single pair for a. The values list
     * needs at least as many entries as the keys list.
     */
    private static List<Pair<String, String>> additionalProperties(
        List<String> groupByKeys,
        List<String> groupByValues) {

        return IntStream
            .range(0, groupByKeys.size())
            .filter(i -> groupByValues.get(i) != null)
            .mapToObj(i ->
                Pair.of(
                    quoteProperty(groupByKeys.get(i)),
                    ObjectName.quote(groupByValues.get(i))))
            .collect(Collectors.toList());
    }

    /**
     * Keys starting with "$" pass through unquoted; all others go through ObjectName.quote.
     */
    private static String quoteProperty(String s) {
        if (s.startsWith("$")) {
            return s;
        }
        return ObjectName.quote(s);
    }

    /**
     * Read-only JMX view exposing the open, connected, peak and total counts and the plain byte
     * and message counts, but not the billed counts.
     */
    private final class MBeanImpl implements SessionMetricsMXBean {

        @Override
        public long getOpenSessions() {
            return open.longValue();
        }

        @Override
        public long getConnectedSessions() {
            return connected.longValue();
        }

        @Override
        public long getPeakSessions() {
            return peak.longValue();
        }

        @Override
        public long getTotalSessions() {
            return total.longValue();
        }

        @Override
        public long getInboundBytes() {
            return inboundBytes.longValue();
        }

        @Override
        public long getInboundMessages() {
            return inboundMessages.longValue();
        }

        @Override
        public long getOutboundBytes() {
            return outboundBytes.longValue();
        }

        @Override
        public long getOutboundMessages() {
            return outboundMessages.longValue();
        }
    }
}
