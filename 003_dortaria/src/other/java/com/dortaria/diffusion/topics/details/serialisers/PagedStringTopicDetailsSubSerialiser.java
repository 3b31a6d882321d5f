/*
 * Converts paged string topic details to and from bytes in the base class format. The schema is
 * not encoded; reading supplies a fixed constant. The attributes add a comparator string and a
 * duplicates policy byte after the common fields, in the same order on both sides.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.PagedStringTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link PagedStringTopicDetails}.
 *
 */
public final class PagedStringTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<PagedStringTopicDetails> {
    /**
     * Maps the policy byte read in readAttributes back to its enum constant, inverting getCode.
     */
    private final ByteEnumConverter<PagedTopicDetails.Attributes.Duplicates> duplicatesConverter =
        ByteEnumConverter.forClass(PagedTopicDetails.Attributes.Duplicates.class);

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    public PagedStringTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(PagedStringTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {

        PagedStringTopicDetails.Attributes theAttributes = (PagedStringTopicDetails.Attributes) attributes;

        EncodedDataCodec.writeString(out, theAttributes.getComparator());
        // Written after the comparator so that readAttributes, which reads the string first, finds
        // the policy byte where it expects it.
        EncodedDataCodec.writeByte(out, theAttributes.getDuplicatesPolicy().getCode());
    }

    @Override
    protected PagedStringTopicDetails.Schema readSchema(InputStream in) throws IOException {
        // Reads nothing: the inherited writeSchema writes no bytes, so the following byte is
        // already the attributes option.
        return PagedStringTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected PagedStringTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {

        // The comparator must be read before the policy byte to mirror writeAdditionalAttributes.
        String comparator = EncodedDataCodec.readString(in);
        byte duplicateByte = EncodedDataCodec.readByte(in);
        PagedTopicDetails.Attributes.Duplicates duplicates = duplicatesConverter.fromCode(duplicateByte);

        return new PagedStringTopicDetailsImpl.Attributes(baseAttributes, comparator, duplicates);
    }

    @Override
    protected PagedStringTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // Schema or attributes are null when the option bytes marked them absent, as readUnchecked
        // passes null for the parts it did not read.
        return new PagedStringTopicDetailsImpl(schema, attributes);
    }
}
