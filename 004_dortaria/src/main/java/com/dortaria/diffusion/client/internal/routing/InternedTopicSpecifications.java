package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.InternSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Topic specifications shared between the topics that have equal ones, so that each distinct
 * specification is held once.
 */
@ThreadSafe
public final class InternedTopicSpecifications implements InternSet<TopicSpecification> {

    private final ConcurrentMap<TopicSpecification, TopicSpecification> theSpecifications =
        new ConcurrentHashMap<>();

    /**
     * @param specification a topic specification
     * @return the shared specification equal to it
     */
    @Override
    public TopicSpecification intern(TopicSpecification specification) {
        final TopicSpecification existing = theSpecifications.putIfAbsent(specification, specification);
        return existing == null ? specification : existing;
    }
}
