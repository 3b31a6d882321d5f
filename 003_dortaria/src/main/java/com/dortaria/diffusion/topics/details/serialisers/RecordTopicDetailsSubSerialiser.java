/*
 * Converts record topic details to and from bytes in the base class format. A separate record
 * schema serialiser encodes and decodes the schema, and the attributes add one string after the
 * common fields: the empty field value.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.RecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.RecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link RecordTopicDetails}.
 *
 */
public final class RecordTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<RecordTopicDetails> {
    /**
     * Handles the schema bytes in both directions, so writing and reading share one encoding of
     * the record schema.
     */
    private final RecordTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     * @param schemaSerialiser the schema serialiser.
     */
    public RecordTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser,
        final RecordTopicSchemaSerialiser schemaSerialiser) {

        super(RecordTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);

        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(
        OutputStream out,
        TopicDetails.Schema schema) throws IOException {

        // Writes the schema between the two option bytes; the base writes the attributes option
        // byte only after this returns.
        theSchemaSerialiser.write(out, (RecordTopicSchema) schema);
    }

    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        // The empty field value is the last field written, following the common attributes.
        EncodedDataCodec.writeString(out, ((RecordTopicDetails.Attributes) attributes).getEmptyFieldValue());
    }

    @Override
    protected RecordTopicDetails.Schema readSchema(InputStream in) throws IOException {
        // Must consume exactly the schema bytes; otherwise the next byte, read as the attributes
        // option, would be wrong and could raise the invalid attributes option error.
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected RecordTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Reads the empty field value from the position right after the topic properties, matching
        // writeAdditionalAttributes.
        return new RecordTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
    }

    @Override
    protected RecordTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        return new RecordTopicDetailsImpl(schema, attributes);
    }
}
