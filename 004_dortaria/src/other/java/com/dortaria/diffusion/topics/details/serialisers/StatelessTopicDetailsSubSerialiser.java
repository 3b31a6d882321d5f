/*
 * Supplies the stateless-topic hooks of the abstract topic-details sub-serialiser. Stateless
 * details carry no type-specific data: the schema is a fixed constant, the attributes are just the
 * base attributes, and neither read hook consumes bytes from the stream.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.StatelessTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object serialiser for {@link StatelessTopicDetails}
 */
public final class StatelessTopicDetailsSubSerialiser extends
        AbstractTopicDetailsSubSerialiser<StatelessTopicDetails> {

    /**
     * Shared details with null schema and attributes, built once for the class and returned by
     * every basicDetails call.
     */
    private static final StatelessTopicDetails BASIC_DETAILS =
        new StatelessTopicDetailsImpl(null, null);

    /**
     * Constructor
     *
     * @param topicPropertiesSerialiser
     *            {@link TopicProperties} serialiser
     * @param booleanSerialiser
     *            general {@link Boolean} serialiser
     */
    public StatelessTopicDetailsSubSerialiser(
            TopicPropertiesSerialiser topicPropertiesSerialiser,
            BooleanSerialiser booleanSerialiser) {
        super(
            StatelessTopicDetails.class,
            topicPropertiesSerialiser,
            booleanSerialiser);
    }

    @Override
    protected StatelessTopicDetails.Schema readSchema(final InputStream in) throws IOException {
        // Returns the shared schema constant without touching in, so every decoded stateless
        // details object has the same schema instance.
        return StatelessTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected StatelessTopicDetails.Attributes readAttributes(
            final InputStream in,
            final TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // New attributes object wrapping the base attributes; nothing further is read.
        return new StatelessTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected StatelessTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected StatelessTopicDetails createDetails(
            final TopicDetails.Schema schema,
            final TopicDetails.Attributes attributes) {
        // Combines the schema and attributes produced by the read hooks into the result object.
        return new StatelessTopicDetailsImpl(schema, attributes);
    }

}
