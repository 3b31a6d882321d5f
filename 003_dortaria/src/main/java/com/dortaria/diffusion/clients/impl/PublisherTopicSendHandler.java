package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.BasePublisherAware;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.BasePublisherAccess;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * A client send handler for a publisher.
 */
public class PublisherTopicSendHandler implements TopicSendHandler {

    private final TopicTree topics;

    /**
     * Constructor.
     *
     * @param topics - the topic tree.
     */
    public PublisherTopicSendHandler(TopicTree topics) {
        this.topics = topics;
    }

    @Override
    public boolean onMessage(ClientImpl client, InternalTopicSelector internalSelector, TopicSelector topicSelector,
            ContentWrapper content) {
        // The internal selector takes precedence over the topic selector. One that is not a
        // TopicPathSelector is not handled here. When both are null, the empty name is looked up.
        if (internalSelector != null && !(internalSelector instanceof TopicPathSelector)) {
            return false;
        }
        String topicName = null;
        if (internalSelector != null) {
            topicName = ((TopicPathSelector) internalSelector).getPath();
        } else if (topicSelector != null) {
            topicName = topicSelector.getTopicName();
        } else {
            topicName = "";
        }
        Topic topic = topics.getTopic(topicName);

        // False tells the caller that no topic matched and the message was not passed to a
        // publisher.
        if (topic == null) {
            return false;
        } else {
            // The topic must implement BasePublisherAware, or this throws ClassCastException.
            BasePublisher publisher = ((BasePublisherAware) topic).getBasePublisher();
            BasePublisherAccess.messageFromClient(publisher, content.getAsTopicMessage(), client);
            return true;
        }

    }

}
