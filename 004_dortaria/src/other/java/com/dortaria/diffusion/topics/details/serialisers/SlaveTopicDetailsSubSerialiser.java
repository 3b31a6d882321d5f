/*
 * Supplies the slave-topic hooks of the abstract topic-details sub-serialiser, whose only
 * type-specific data is the master topic name. Writing appends that name as an encoded string, and
 * reading takes the same string back while building the attributes, so the two hooks must stay in
 * step. The schema is a fixed constant and is never read from the stream.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.SlaveTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object serialiser for {@link SlaveTopicDetails}
 */
@SuppressWarnings("deprecation")
public final class SlaveTopicDetailsSubSerialiser extends
        AbstractTopicDetailsSubSerialiser<SlaveTopicDetails> {

    /**
     * Shared details with null schema and attributes, created once and returned by basicDetails.
     */
    private static final SlaveTopicDetails BASIC_DETAILS =
            new SlaveTopicDetailsImpl(null, null);

    /**
     * Constructor
     *
     * @param topicPropertiesSerialiser
     *            {@link TopicProperties} serialiser
     * @param booleanSerialiser
     *            general {@link Boolean} serialiser
     */
    public SlaveTopicDetailsSubSerialiser(
            TopicPropertiesSerialiser topicPropertiesSerialiser,
            BooleanSerialiser booleanSerialiser) {
        super(SlaveTopicDetails.class, topicPropertiesSerialiser,
                booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(
            final OutputStream out,
            final TopicDetails.Attributes attributes) throws IOException {
        // The cast requires slave attributes; any other attributes class raises
        // ClassCastException.
        EncodedDataCodec.writeString(out, ((SlaveTopicDetails.Attributes) attributes).getMasterTopic());
    }

    @Override
    protected SlaveTopicDetails.Schema readSchema(final InputStream in) throws IOException {
        return SlaveTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected SlaveTopicDetails.Attributes readAttributes(
            final InputStream in,
            final TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Reads exactly one string, the master topic written by writeAdditionalAttributes, and
        // pairs it with the already decoded base attributes.
        return new SlaveTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
    }

    @Override
    protected SlaveTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected SlaveTopicDetails createDetails(
            final TopicDetails.Schema schema,
            final TopicDetails.Attributes attributes) {
        return new SlaveTopicDetailsImpl(schema, attributes);
    }

}
