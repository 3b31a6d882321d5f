package com.dortaria.diffusion.replication;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Interface implemented by a listener to a replicating topic service.
 *
 * Instances will be provided with updates that were received for topics
 * without local publishers.
 *
 */
public interface TopicUpdateListener {

    /**
     * Receive update into this topic from elsewhere on the cluster.
     *
     * @param name
     *          The topic name
     * @param messageType
     *          The update type
     * @param userHeaders
     *          Any user headers provided for the update
     * @param data
     *          The update content
     * @param originalPriority
     *          The original message priority
     */
    void onUpdate(String name, byte messageType, List<String> userHeaders, ByteBuffer data, int originalPriority);
}
