package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Base class of the {@link TopicDetails.Schema schemas} of the topic types.
 */
@Immutable
public abstract class TopicSchema implements TopicDetails.Schema {

    @Override
    public boolean equals(Object obj) {
        // Schemas of different topic types never compare equal. Subclasses rely on this check
        // before casting obj.
        return obj != null && getClass().equals(obj.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
