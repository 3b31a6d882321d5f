/*
 * Marks a topic as routing; it holds nothing besides its type.
 */
package com.dortaria.diffusion.api.remote.topics;

public final class RoutingTopicSpecification extends TopicSpecification
{
    public RoutingTopicSpecification()
    {
    }

    public Type getType()
    {
        return Type.ROUTING;
    }
}
