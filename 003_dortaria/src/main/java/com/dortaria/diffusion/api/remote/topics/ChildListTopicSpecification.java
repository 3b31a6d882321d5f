package com.dortaria.diffusion.api.remote.topics;

/**
 * The specification for Child List topics that are controlled by a RemoteService
 */
public final class ChildListTopicSpecification extends TopicSpecification
{
    /**
     * Carries no settings beyond its type, CHILD_LIST.
     */
    public Type getType()
    {
        return Type.CHILD_LIST;
    }
}
