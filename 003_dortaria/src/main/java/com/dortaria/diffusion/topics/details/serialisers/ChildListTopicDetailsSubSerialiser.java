/*
 * Converts child list topic details to and from bytes using the abstract base class's format,
 * where a leading byte says whether a schema follows and a second says whether attributes follow.
 * This type adds no bytes of its own for either part.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.ChildListTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link ChildListTopicDetails}.
 *
 */
public final class ChildListTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<ChildListTopicDetails> {
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    public ChildListTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(ChildListTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    /**
     * Takes nothing from the stream, since the inherited writeSchema writes no schema bytes;
     * returning the constant keeps reads aligned with writes.
     */
    @Override
    protected ChildListTopicDetails.Schema readSchema(InputStream in) {
        return ChildListTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected ChildListTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        return new ChildListTopicDetailsImpl.Attributes(baseAttributes);
    }

    /**
     * Either argument may be null when the encoded details stopped at the basic or schema level,
     * because readUnchecked passes null for the parts it did not read.
     */
    @Override
    protected ChildListTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        return new ChildListTopicDetailsImpl(schema, attributes);
    }
}
