/*
 * Builds topics for one publisher in the shared topic tree, so each topic that createTopic makes
 * is a PublisherTopic tied to that publisher.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.topic.TopicImpl;
import com.dortaria.diffusion.topic.TopicManager;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

/**
 * Manager for <code>PublisherTopic</code>s
 *
 */
public class PublisherTopicManager extends TopicManager {

    private BasePublisher thePublisher;

    public PublisherTopicManager(BasePublisher publisher) {
        super(Publishers.getTopicTree());
        thePublisher = publisher;
    }

    final BasePublisher getPublisher() {
        return thePublisher;
    }

    @Override
    protected TopicImpl createTopic(String topicName,
            TopicTreeNodeImpl parent, TopicData data, Object attachment)
            throws TopicInvalidException {
        // The publisher passed here is the one the topic later tells of its removal and, when
        // statistics are on, of its outbound message counts.
        return new PublisherTopic(topicName, parent, data, attachment,
                getPublisher());
    }
}
