package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stats for a {@link Message}
 */
public final class MessageStatisticsImpl implements MessageStatistics {

    /**
     * Marked with the long product of send count and message size. For example, 100000 sends of
     * 50000 bytes give 5,000,000,000, which would wrap in int arithmetic. For a send result, the
     * bytes actually written are marked.
     */
    private final Meter bytes = new Meter();
    /**
     * Counts sends, not distinct messages: one message sent n times adds n.
     */
    private final Meter messages = new Meter();
    /**
     * The keys are fixed at "bytes" and "messages". Owners prefix them to build their own keys.
     */
    private final Map<String, Metric> metrics = new HashMap<String, Metric>();

    /**
     * Construct instance.
     */
    public MessageStatisticsImpl() {
        metrics.put("bytes", bytes);
        metrics.put("messages", messages);
    }

    /**
     * @return the metrics for these stats
     */
    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    /**
     * Count a {@link Message}
     *
     * @param message
     *            - the {@link Message}
     */
    public void count(Message message) {
        count(message, 1);
    }

    /**
     * Count a {@link Message}
     *
     * @param message
     *            - the {@link Message}
     * @param numberOfTimesSent
     *            - the number of times the message was sent
     */
    public void count(Message message, int numberOfTimesSent) {
        // update count
        messages.mark(numberOfTimesSent);

        // update bytes
        bytes.mark(1L * numberOfTimesSent * message.size());
    }

    /**
     * Count the result of sending a number of messages
     *
     * @param result
     *            - the {@link MessageChannelSendResult}
     */
    public void count(MessageChannelSendResult result) {
        // update count
        messages.mark(result.getNumberOfMessagesSent());

        // update bytes
        bytes.mark(result.getNumberOfBytesWritten());
    }

    /**
     * @return the average message size
     */
    @Override
    public long getAverageMessageSize() {
        // Integer division: 1000 bytes over 3 messages gives 333. When no messages have been
        // counted it returns 0 instead of dividing by zero.
        return messages.getCount() > 0 ? bytes.getCount() / messages.getCount() : 0;
    }

    /**
     * @return the number of messages sent
     */
    @Override
    public long getNumberOfMessages() {
        return messages.getCount();
    }

    /**
     * @return the bytes on the wire
     */
    @Override
    public long getBytesOnWire() {
        return bytes.getCount();
    }
}
