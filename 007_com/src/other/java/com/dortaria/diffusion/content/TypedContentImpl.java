package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Content} instances that carry their {@link TopicType}
 *
 */
@Immutable
public final class TypedContentImpl extends ContentImpl {

    /**
     * The type of the topic message
     */
    private final TopicType theType;

    /**
     * Constructor.
     * @param bytes the content bytes.
     * @param type the associated topic type
     */
    public TypedContentImpl(byte[] bytes, TopicType type) {
        super(bytes);
        // The type is not null-checked, so getType() returns whatever was passed, including null.
        theType = type;
    }

    /**
     * @return the topic type
     */
    public TopicType getType() {
        return theType;
    }
}
