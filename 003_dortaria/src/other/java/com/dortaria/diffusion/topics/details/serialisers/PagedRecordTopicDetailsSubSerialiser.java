/*
 * Converts paged record topic details to and from bytes in the base class format. A separate
 * schema serialiser encodes the paged record schema, and the attributes add a comparator string
 * and a duplicates policy byte after the common fields. The write and read methods must keep this
 * field order, since changing one side alone would misread the stream.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.PagedRecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.PagedRecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link PagedRecordTopicDetails}.
 *
 */
public final class PagedRecordTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<PagedRecordTopicDetails> {
    /**
     * Turns the duplicates policy byte back into its enum constant, reversing the getCode call in
     * writeAdditionalAttributes.
     */
    private final ByteEnumConverter<PagedTopicDetails.Attributes.Duplicates> duplicatesConverter =
        ByteEnumConverter.forClass(PagedTopicDetails.Attributes.Duplicates.class);
    /**
     * Encodes and decodes the schema, which, unlike the paged string schema, is written to the
     * stream.
     */
    private final PagedRecordTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     * @param schemaSerialiser the schema serialiser.
     */
    public PagedRecordTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser,
        final PagedRecordTopicSchemaSerialiser schemaSerialiser) {

        super(PagedRecordTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);

        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(
        OutputStream out,
        TopicDetails.Schema schema) throws IOException {

        // The base calls this only for levels above basic, after writing a schema option byte of
        // 1.
        theSchemaSerialiser.write(out, (PagedRecordTopicSchema) schema);
    }

    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        PagedRecordTopicDetails.Attributes theAttributes = (PagedRecordTopicDetails.Attributes) attributes;

        EncodedDataCodec.writeString(out, theAttributes.getComparator());
        // The duplicates policy goes out as a single byte code after the comparator string.
        EncodedDataCodec.writeByte(out, theAttributes.getDuplicatesPolicy().getCode());
    }

    @Override
    protected PagedRecordTopicDetails.Schema readSchema(InputStream in) throws IOException {
        // Must consume all the schema bytes before the base reads the attributes option byte.
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected PagedRecordTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {

        // Reads in write order: the comparator string first, then the one-byte policy code.
        String comparator = EncodedDataCodec.readString(in);
        byte duplicateByte = EncodedDataCodec.readByte(in);
        PagedTopicDetails.Attributes.Duplicates duplicates = duplicatesConverter.fromCode(duplicateByte);

        return new PagedRecordTopicDetailsImpl.Attributes(baseAttributes, comparator, duplicates);
    }

    @Override
    protected PagedRecordTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // Either argument can be null for details encoded at the basic or schema level.
        return new PagedRecordTopicDetailsImpl(schema, attributes);
    }
}
