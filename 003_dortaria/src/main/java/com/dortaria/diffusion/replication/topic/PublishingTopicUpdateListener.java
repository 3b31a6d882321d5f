/*
 * Feeds replicated snapshots and deltas alike into a local topic's publishing data through
 * updateAndPublish; listenForDataChanges installs it for mirrored topics with publishing data
 * whose path is published by another node.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;

final class PublishingTopicUpdateListener extends BaseTopicUpdateListener {
    private final PublishingTopicData topicData;

    public PublishingTopicUpdateListener(PublishingTopicData topicData) {
        this.topicData = topicData;
    }

    @Override
    public void onSnapshot(TopicLoadMessage message) throws APIException {
        topicData.updateAndPublish(message);
    }

    @Override
    public void onDelta(DeltaMessage message) throws APIException {
        topicData.updateAndPublish(message);
    }
}
