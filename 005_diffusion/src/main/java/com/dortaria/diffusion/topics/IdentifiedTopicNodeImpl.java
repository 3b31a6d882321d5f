package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;

/**
 * A node in the topic tree with a topic ID. Can potentially exist within a session.
 */
public class IdentifiedTopicNodeImpl extends TopicNodeImpl implements IdentifiedTopicNode {

    /**
     * Fixed at construction. getTopicId is final, so subclasses cannot report a different ID.
     */
    private final int topicId;

    /**
     * Constructor
     * @param path The topic path
     * @param context The topic context
     * @param topicId The topic ID
     */
    public IdentifiedTopicNodeImpl(String path, TopicContext context, int topicId) {
        super(path, context);
        this.topicId = topicId;
    }

    @Override
    public final int getTopicId() {
        return topicId;
    }

    @Override
    public boolean isPotentialSessionPath() {
        return true;
    }
}
