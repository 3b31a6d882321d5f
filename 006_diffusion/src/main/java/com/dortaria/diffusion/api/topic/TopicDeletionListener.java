package com.dortaria.diffusion.api.topic;

/**
 * Listener notified of topic deletions.
 */
public interface TopicDeletionListener {

    /**
     * Notification that a topic has been deleted.
     */
    void topicDeleted(String topicName);
}
