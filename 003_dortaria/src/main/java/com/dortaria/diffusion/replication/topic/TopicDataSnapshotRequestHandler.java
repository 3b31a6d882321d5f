/*
 * Answers snapshot requests for a topic this node publishes by sending its current load message
 * through the replication client; publishDataChanges installs it. The topic lock is held while the
 * load message is read and always released in finally. A null load message raises an
 * IllegalStateException that leaves this method, while an APIException is logged and no snapshot
 * is sent.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.replication.SnapshotRequestHandler;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
final class TopicDataSnapshotRequestHandler implements SnapshotRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TopicDataSnapshotRequestHandler.class);

    private final Topic topic;
    private final TopicData data;
    private final ReplicationMultiplexerClient replicationClient;

    TopicDataSnapshotRequestHandler(Topic topic, TopicData data, ReplicationMultiplexerClient replicationClient) {
        // Null collaborators are rejected at construction rather than on the first request.
        if (topic == null || data == null || replicationClient == null) {
            throw new NullPointerException();
        }
        this.topic = topic;
        this.data = data;
        this.replicationClient = replicationClient;
    }

    @Override
    public void triggerSnapshot(String topicName) {
        try {
            topic.lock();

            Message load = data.getLoadMessage();
            if (load != null) {
                replicationClient.publishMessage(load);
            } else {
                throw new IllegalStateException("TopicData must return a load message");
            }
        } catch (APIException e) {
            LOG.debug("Snapshot request failed, not returning data", e);
        } finally {
            topic.unlock();
        }
    }
}
