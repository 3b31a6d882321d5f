/*
 * Details for universal topic types, where the caller supplies the type. The attributes carry only
 * the common values, so equality, hashing and text come entirely from TopicDetailsAttributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

@Immutable
public final class UniversalTopicDetailsImpl extends TopicDetailsImpl implements UniversalTopicDetails {

    public UniversalTopicDetailsImpl(final TopicType type, final TopicDetails.Attributes attributes) {
        super(type, attributes);
    }

    @Override
    protected TopicDetails.Attributes newAttributes(final TopicDetails.Attributes attributes) {
        // Copies the common values from attributes of any kind, so no cast is needed, unlike the
        // routing and slave variants.
        return new Attributes(attributes);
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements UniversalTopicDetails.Attributes {

        private Attributes(final TopicDetails.Attributes from) {
            super(from);
        }

        public Attributes(final BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }
}
