/*
 * Serialises custom topic details, whose only addition to the common format is a handler string
 * written after the common attributes. The schema carries no bytes, so reading returns the shared
 * schema, and the handler is read back from the same position after the base attributes.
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
 * Serialiser for {@link CustomTopicDetails}.
 */
public final class CustomTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<CustomTopicDetails> {

    /**
     * One shared instance with no schema or attributes, returned when the leading option byte is 0
     * and nothing else follows.
     */
    private static final CustomTopicDetails BASIC_DETAILS =
        new CustomTopicDetailsImpl(null, null);

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser
     * @param booleanSerialiser
     */
    public CustomTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser
        ) {
        super(
            CustomTopicDetails.class,
            topicPropertiesSerialiser,
            booleanSerialiser
            );
    }

    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes
        ) throws IOException {
        // The cast assumes custom topic attributes; this string is the last field of the encoding
        // and must stay in step with readAttributes.
        EncodedDataCodec.writeString(out, ((CustomTopicDetails.Attributes) attributes).getHandler());
    }

    @Override
    protected CustomTopicDetails.Schema readSchema(
        InputStream in) {
        // Consumes no input, matching the inherited writeSchema, which writes no schema bytes.
        return CustomTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected CustomTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        return new CustomTopicDetailsImpl.Attributes(
            baseAttributes,
            EncodedDataCodec.readString(in)
            );
    }

    @Override
    protected CustomTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected CustomTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // attributes is null when the attributes option byte was 0.
        return new CustomTopicDetailsImpl(schema, attributes);
    }
}
