/*
 * Converts custom topic details to and from bytes in the base class format, where option bytes
 * gate the schema and the attributes. The schema is a fixed constant and is not encoded, while the
 * attributes carry one extra string after the common ones: the handler.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.CustomTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link CustomTopicDetails}.
 *
 */
public final class CustomTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<CustomTopicDetails> {
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    public CustomTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(CustomTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    /**
     * Runs after the base has written the two booleans, the reference and the topic properties, so
     * the handler string is the final field of the encoding.
     */
    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        CustomTopicDetails.Attributes theAttributes = (CustomTopicDetails.Attributes) attributes;

        EncodedDataCodec.writeString(out, theAttributes.getHandler());
    }

    @Override
    protected CustomTopicDetails.Schema readSchema(InputStream in) {
        return CustomTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected CustomTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Reads the handler string from the same position writeAdditionalAttributes puts it, just
        // after the topic properties.
        return new CustomTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
    }

    @Override
    protected CustomTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // Schema or attributes are null here when the option bytes said they were absent.
        return new CustomTopicDetailsImpl(schema, attributes);
    }
}
