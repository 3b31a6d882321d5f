/*
 * Marks a topic as simple; only its type is carried.
 */
package com.dortaria.diffusion.api.remote.topics;

public final class SimpleTopicSpecification extends TopicSpecification
{
    public Type getType()
    {
        return Type.SIMPLE;
    }
}
