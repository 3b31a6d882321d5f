package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * An implementation of {@link MultiplexerTopic} for a topic that holds its own
 * load messages and origin flag.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerSourceTopic extends MultiplexerTopic {

    /**
     * Starts as NO_MESSAGES rather than null, so getLoadMessages and diagnostic sizing need no
     * null check before messages are set.
     */
    private TopicLoadMessages loadMessages = TopicLoadMessages.NO_MESSAGES;

    /**
     * False until setOrigin is called.
     */
    private boolean origin;

    MultiplexerSourceTopic(Topic topic,
            MultiplexerTopicMetrics metrics,
            int clientCount) {

        super(topic, metrics, clientCount);
    }

    @Override
    public boolean isOrigin() {
        return origin;
    }

    /**
     * Overrides the base method, which throws. Derived topics override this again and throw.
     */
    @Override
    public void setOrigin(boolean origin) { // NOSONAR
        this.origin = origin;
    }

    /**
     * Set the load messages source.
     *
     * @param messageSource the source.
     */
    public final void setLoadMessages(TopicLoadMessages messageSource) {
        this.loadMessages = messageSource;
    }

    /**
     * Get the load messages source.
     *
     * @return the source.
     */
    @Override
    public TopicLoadMessages getLoadMessages() {
        return loadMessages;
    }

    /**
     * Add a report on the topic and subscriptions.
     *
     * @param accumulator for the message size
     * @param topicReport the topic report
     * @param subscriptionReport the subscription report
     * @throws IOException if there is an error writing the report
     */
    @Override
    final void diagnosticReport(
            MessageSizeAccumulator accumulator,
            final com.dortaria.diffusion.reports.Record<TopicFields> topicReport,
            RecordReport<SubscriptionFields> subscriptionReport)
            throws IOException {

        super.diagnosticReport(accumulator, topicReport, subscriptionReport);
        // Written after the base class has set ID, TYPE and PATH and emitted the per-subscriber
        // records. Only source and derived topics report a SIZE, covering their subscription-scope
        // messages.
        topicReport.set(TopicFields.SIZE, accumulator.totalMessageSize(loadMessages));
    }
}
