/*
 * Describes a topic of unknown type at basic level: null attributes make the base keep no
 * attributes and a type-only specification.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnknownTopicDetails extends TopicDetailsImpl {

    public UnknownTopicDetails() {
        super(TopicType.UNKNOWN_TOPIC_TYPE, null);
    }

    @Override
    protected TopicDetails.Attributes newAttributes(final TopicDetails.Attributes attributes) {
        return null;
    }
}
