/*
 * Supplies the delegated-topic parts of topic details serialisation to the shared base class.
 * Neither readSchema nor readAttributes consumes bytes from the stream, so a delegated topic's
 * encoding holds nothing beyond what the base class itself reads and writes. The schema is always
 * the shared DelegatedTopicDetailsImpl.SCHEMA instance.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.DelegatedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.DelegatedTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;

/**
 * A sub serialiser for delegated topic details.
 *
 */
public final class DelegatedTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<DelegatedTopicDetails> {

    /**
     * Built once, with null schema and attributes, and returned by every basicDetails call.
     */
    private static final DelegatedTopicDetails BASIC_DETAILS =
        new DelegatedTopicDetailsImpl(null, null);

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser
     *            {@link TopicPropertiesSerialiser}.
     * @param booleanSerialiser
     *            {@link BooleanSerialiser}.
     */
    public DelegatedTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser) {
        super(DelegatedTopicDetails.class, topicPropertiesSerialiser,
            booleanSerialiser);
    }

    @Override
    protected DelegatedTopicDetails.Schema readSchema(InputStream in) {
        // The stream is not read; the singleton schema stands for every delegated topic.
        return DelegatedTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected DelegatedTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Wraps only the base attributes already decoded by the caller; nothing further is read
        // from the stream.
        return new DelegatedTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected DelegatedTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected DelegatedTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // The given schema is passed through unchanged, whereas Builder.build always supplies
        // SCHEMA.
        return new DelegatedTopicDetailsImpl(schema, attributes);
    }
}
