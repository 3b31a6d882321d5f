/*
 * Converts slave topic details to and from a byte stream through the hooks of
 * AbstractTopicDetailsSubSerialiser. The only field beyond the base attributes is the master topic
 * string. writeAdditionalAttributes writes it and readAttributes reads it back. The schema is not
 * carried on the stream and comes from the fixed SlaveTopicDetailsImpl.SCHEMA.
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
 * Serialises {@link SlaveTopicDetails}.
 */
public final class SlaveTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<SlaveTopicDetails>
{
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser
     * @param booleanSerialiser the boolean serialiser
     */
    public SlaveTopicDetailsSubSerialiser(TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser)
    {
        super(SlaveTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes) throws IOException
    {
        // Writes the master topic as one encoded string; the cast fails with ClassCastException
        // for attributes of any other topic type.
        EncodedDataCodec.writeString(out, ((SlaveTopicDetails.Attributes)attributes).getMasterTopic());
    }

    @Override
    protected SlaveTopicDetails.Schema readSchema(InputStream in) throws IOException
    {
        // Reads nothing, because the schema is the shared constant for all slave topics.
        return SlaveTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected SlaveTopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException
    {
        // Consumes exactly the one string that writeAdditionalAttributes wrote, so the two methods
        // must change together.
        return new SlaveTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
    }

    @Override
    protected SlaveTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
    {
        return new SlaveTopicDetailsImpl(schema, attributes);
    }
}
