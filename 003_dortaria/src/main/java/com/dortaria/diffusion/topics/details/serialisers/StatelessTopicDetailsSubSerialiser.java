/*
 * Converts stateless topic details to and from a byte stream through the hooks of
 * AbstractTopicDetailsSubSerialiser. It adds no stream data of its own: the schema is the fixed
 * StatelessTopicDetailsImpl.SCHEMA and the attributes wrap the base attributes unchanged. As a
 * result, readSchema and readAttributes consume no further bytes.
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
 * Serialises {@link StatelessTopicDetails}.
 */
public final class StatelessTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<StatelessTopicDetails>
{
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser
     * @param booleanSerialiser the boolean serialiser
     */
    public StatelessTopicDetailsSubSerialiser(TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser)
    {
        super(StatelessTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    @Override
    protected StatelessTopicDetails.Schema readSchema(InputStream in) throws IOException
    {
        // Returns the shared constant without touching the stream.
        return StatelessTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected StatelessTopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException
    {
        // Wraps the base attributes with no extra fields; this class overrides neither
        // writeAdditionalAttributes nor writeSchema, so no further bytes are expected here.
        return new StatelessTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected StatelessTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes)
    {
        return new StatelessTopicDetailsImpl(schema, attributes);
    }
}
