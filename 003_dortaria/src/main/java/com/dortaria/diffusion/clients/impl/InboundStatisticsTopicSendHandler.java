package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.MessageStatisticsLogger;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * {@link TopicSendHandler} implementation that keeps track of inbound statistics on a topic
 * using {@link com.dortaria.diffusion.api.internal.topic.MessageStatisticsLogger}.
 */
public class InboundStatisticsTopicSendHandler implements TopicSendHandler {
    private final TopicTree topics;

    /**
     * @param topics topic tree.
     */
    public InboundStatisticsTopicSendHandler(TopicTree topics) {
        this.topics = topics;
    }

    @Override
    public boolean onMessage(
        final ClientImpl client,
        InternalTopicSelector v5Selector,
        TopicSelector v4Selector,
        ContentWrapper content) {

        // A v5 selector that is not a path selector is not counted. With neither
        // selector the lookup uses an empty name.
        if (v5Selector != null && !(v5Selector instanceof TopicPathSelector)) {
            return false;
        }

        final String topicName =
            v5Selector != null
                ? ((TopicPathSelector) v5Selector).getPath()
                :
            v4Selector != null
                ? v4Selector.getTopicName()
                :
            "";

        // Statistics are logged only when the tree returns a topic for the name.
        final Topic topic = topics.getTopic(topicName);

        // The cast requires every topic in the tree to implement MessageStatisticsLogger.
        if (topic != null) {
            ((MessageStatisticsLogger) topic).logInboundMessage(content.getAsTopicMessage());
        }

        // Don't intercept, but continue processing chain
        return false;
    }

}
