/*
 * Converts protocol buffer topic details to and from bytes in the base class format. Unlike the
 * fixed-schema types, the schema here is encoded by a separate schema serialiser whenever the
 * details level goes beyond basic. The attributes add an update mode byte and a deletion value
 * string after the common fields, and reads must consume these in exactly the order they are
 * written.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link ProtocolBufferTopicDetails}.
 *
 */
public final class ProtocolBufferTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<ProtocolBufferTopicDetails> {
    /**
     * Maps the update mode byte read from the stream back to its enum constant, the inverse of the
     * getCode call used when writing.
     */
    private final ByteEnumConverter<ProtocolBufferTopicDetails.Attributes.UpdateMode> updateModeConverter =
        ByteEnumConverter.forClass(ProtocolBufferTopicDetails.Attributes.UpdateMode.class);
    private final ProtocolBufferTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     * @param schemaSerialiser the schema serialiser.
     */
    public ProtocolBufferTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser,
        final ProtocolBufferTopicSchemaSerialiser schemaSerialiser) {

        super(ProtocolBufferTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);

        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(
        OutputStream out,
        TopicDetails.Schema schema) throws IOException {

        // Called by the base only after it has written a schema option byte of 1; the cast relies
        // on the details being of the protocol buffer type.
        theSchemaSerialiser.write(out, (ProtocolBufferTopicSchema) schema);
    }

    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        ProtocolBufferTopicDetails.Attributes theAttributes = (ProtocolBufferTopicDetails.Attributes) attributes;
        // Update mode goes first as a single byte code, then the deletion value string;
        // readAttributes must read them in the same order.
        EncodedDataCodec.writeByte(out, theAttributes.getUpdateMode().getCode());
        EncodedDataCodec.writeString(out, theAttributes.getDeletionValue());
    }

    @Override
    protected ProtocolBufferTopicDetails.Schema readSchema(InputStream in) throws IOException {
        // Delegates to the schema serialiser so that the bytes written by writeSchema are consumed
        // before the base reads the attributes option byte.
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected ProtocolBufferTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        return new ProtocolBufferTopicDetailsImpl.Attributes(
            baseAttributes,
            updateModeConverter.fromCode(EncodedDataCodec.readByte(in)),
            EncodedDataCodec.readString(in));
    }

    @Override
    protected ProtocolBufferTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        return new ProtocolBufferTopicDetailsImpl(schema, attributes);
    }
}
