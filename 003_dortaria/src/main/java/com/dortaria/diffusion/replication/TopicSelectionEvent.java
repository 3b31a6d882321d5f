package com.dortaria.diffusion.replication;

/**
 * Represents a topic selection made by a client session.
 * The client session has made a selection of a topic or topics
 * and either subscribed or unsubscribed.
 *
 */
public interface TopicSelectionEvent {

    /**
     * @return The clients selection of a topic or topics
     */
    String selector();

    /**
     * @return True if the session should be subscribed to these selected topics
     *   False if they should now be unsubscribed
     */
    boolean subscribe();
}
