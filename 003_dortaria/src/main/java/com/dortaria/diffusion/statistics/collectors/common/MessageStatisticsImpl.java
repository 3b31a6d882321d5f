package com.dortaria.diffusion.statistics.collectors.common;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.StatisticsCollector;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;

/**
 * Implementation of Message statistics.
 *
 */
public final class MessageStatisticsImpl implements StatisticsCollector, MessageStatistics {

    private final String namespace;
    private final MetricRegistry registry;
    private final Meter bytes = new Meter();
    private final Meter messages = new Meter();

    /**
     * @param namespace The namespace
     * @param registry the metrics registry
     */
    public MessageStatisticsImpl(String namespace, MetricRegistry registry) {
        this.namespace = namespace;
        this.registry = registry;
    }

    @Override
    public void start() {
        // These names must stay in step with the names removed in stop() and the name returned by
        // getName().
        this.registry.register(this.namespace + ".bytes", this.bytes);
        this.registry.register(this.namespace + ".messages", this.messages);
    }

    @Override
    public void stop() {
        this.registry.remove(this.namespace + ".bytes");
        this.registry.remove(this.namespace + ".messages");
    }

    /**
     * Add a message to statistics.
     *
     * @param message - the message to add.
     */
    public void count(Message message) {
        count(message, 1);
    }

    /**
     * Add a {@link Message} to statistics.
     *
     * @param message - the message to add.
     * @param numberOfTimesSent number of times sent.
     */
    public void count(Message message, int numberOfTimesSent) {
        this.messages.mark(numberOfTimesSent);
        // The 1l widens the product to long before multiplying, so large counts do not overflow
        // int. For example, 100000 sends of a 30000 byte message gives 3000000000 bytes, which is
        // more than Integer.MAX_VALUE.
        this.bytes.mark(1l * numberOfTimesSent * message.size());
    }

    /**
     * @param result the {@link MessageChannelSendResult}
     *
     */
    public void count(MessageChannelSendResult result) {
        this.messages.mark(result.getNumberOfMessagesSent());
        this.bytes.mark(result.getNumberOfBytesWritten());
    }

    @Override
    public long getAverageMessageSize() {
        // Checking for zero avoids dividing by zero before any message is counted. Integer
        // division truncates, so 10 bytes over 3 messages gives 3.
        return this.messages.getCount() > 0 ? this.bytes.getCount() / this.messages.getCount() : 0;
    }

    @Override
    public long getNumberOfMessages() {
        return this.messages.getCount();
    }

    @Override
    public long getBytesOnWire() {
        return this.bytes.getCount();
    }

    @Override
    public String getName() {
        // This is the same key the messages meter is registered under in start().
        return this.namespace + ".messages";
    }
}
