/*
 * Converts delegated topic details to and from bytes in the base class format: an option byte, the
 * schema if present, another option byte, then the common attributes. Delegated details contribute
 * no extra bytes to that layout.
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
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link DelegatedTopicDetails}.
 *
 */
public final class DelegatedTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<DelegatedTopicDetails> {
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    public DelegatedTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(DelegatedTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    /**
     * Returns the shared schema constant without reading, because nothing is written for this
     * schema; reading here would consume the byte that is actually the attributes option.
     */
    @Override
    protected DelegatedTopicDetails.Schema readSchema(InputStream in) {
        return DelegatedTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected DelegatedTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Wraps only the common attributes the base has already read; the inherited
        // writeAdditionalAttributes adds nothing, so nothing remains to read.
        return new DelegatedTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected DelegatedTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        return new DelegatedTopicDetailsImpl(schema, attributes);
    }
}
