/*
 * Supplies the topic-notify hooks of the abstract topic-details sub-serialiser. Its one
 * type-specific attribute is whether the topic caches metadata, which is written as a boolean
 * through the inherited helper and read back the same way when the attributes are built. The
 * schema is a fixed constant that is not read from the stream.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicNotifyTopicDetails;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;
import com.dortaria.diffusion.topics.details.TopicNotifyTopicDetailsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object serialiser for {@link TopicNotifyTopicDetails}
 */
public final class TopicNotifyTopicDetailsSubSerialiser extends
        AbstractTopicDetailsSubSerialiser<TopicNotifyTopicDetails> {

    /**
     * Shared details with null schema and attributes, built once and returned by basicDetails.
     */
    private static final TopicNotifyTopicDetails BASIC_DETAILS =
            new TopicNotifyTopicDetailsImpl(null, null);

    /**
     * Constructor
     *
     * @param topicPropertiesSerialiser
     *            {@link TopicProperties} serialiser
     * @param booleanSerialiser
     *            general {@link Boolean} serialiser
     */
    public TopicNotifyTopicDetailsSubSerialiser(
            TopicPropertiesSerialiser topicPropertiesSerialiser,
            BooleanSerialiser booleanSerialiser) {
        super(TopicNotifyTopicDetails.class, topicPropertiesSerialiser,
                booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(
            final OutputStream out,
            final TopicDetails.Attributes attributes) throws IOException {
        // The cast requires topic-notify attributes; the boolean written here is the one
        // readAttributes reads back, so both must change together.
        writeBoolean(out, ((TopicNotifyTopicDetails.Attributes) attributes).cachesMetadata());
    }

    @Override
    protected TopicNotifyTopicDetails.Schema readSchema(final InputStream in) throws IOException {
        // Returns the constant schema without consuming bytes.
        return TopicNotifyTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected TopicNotifyTopicDetails.Attributes readAttributes(
            final InputStream in,
            final TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Reads exactly one boolean after the base attributes, the cachesMetadata flag.
        return new TopicNotifyTopicDetailsImpl.Attributes(baseAttributes,
                readBoolean(in));
    }

    @Override
    protected TopicNotifyTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected TopicNotifyTopicDetails createDetails(
            final TopicDetails.Schema schema,
            final TopicDetails.Attributes attributes) {
        return new TopicNotifyTopicDetailsImpl(schema, attributes);
    }

}
