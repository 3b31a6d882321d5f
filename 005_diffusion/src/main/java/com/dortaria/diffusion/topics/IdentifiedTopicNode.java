package com.dortaria.diffusion.topics;

/**
 * A node in the topic tree with an assigned topic ID. Can be potentially
 * linked to a session.
 */
public interface IdentifiedTopicNode extends TopicNode {

    /** Retrieves the topic ID of this topic
     * @return a unique 32-bit identifier for this topic
     */
    int getTopicId();
}
