/*
 * Serialises child list topic details, which add nothing to the common format: there are no schema
 * bytes and no extra attributes, so only the base class's option bytes and common attributes
 * appear on the wire.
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
 * Serialiser for {@link ChildListTopicDetails}.
 */
public final class ChildListTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<ChildListTopicDetails> {

    /**
     * Shared instance with null schema and attributes, returned when the first option byte is 0.
     */
    private static final ChildListTopicDetails BASIC_DETAILS =
        new ChildListTopicDetailsImpl(null, null);

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser
     * @param booleanSerialiser
     */
    public ChildListTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser
        ) {
        super(
            ChildListTopicDetails.class,
            topicPropertiesSerialiser,
            booleanSerialiser
            );
    }

    @Override
    protected ChildListTopicDetails.Schema readSchema(
        InputStream in) {
        // Reads no bytes, matching the inherited writeSchema, which writes none, and returns the
        // shared schema.
        return ChildListTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected ChildListTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes
        ) throws IOException {
        // No further bytes follow the common attributes, since writeAdditionalAttributes is not
        // overridden.
        return new ChildListTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected ChildListTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected ChildListTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // attributes is null when only a schema was sent.
        return new ChildListTopicDetailsImpl(schema, attributes);
    }
}
