/*
 * Update listener for mirrored stateless topics: snapshots and deltas are both republished
 * unchanged on the local topic through publishMessage, as there is no topic data to update.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;

final class StatelessTopicUpdateListener extends BaseTopicUpdateListener {
    private final Topic mirroredTopic;

    public StatelessTopicUpdateListener(Topic mirroredTopic) {
        this.mirroredTopic = mirroredTopic;
    }

    @Override
    public void onSnapshot(TopicLoadMessage message) throws APIException {
        mirroredTopic.publishMessage(message);
    }

    @Override
    public void onDelta(DeltaMessage message) throws APIException {
        mirroredTopic.publishMessage(message);
    }
}
