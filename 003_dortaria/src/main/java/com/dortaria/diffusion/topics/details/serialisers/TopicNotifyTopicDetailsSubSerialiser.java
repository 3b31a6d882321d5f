/*
 * Converts topic-notify topic details to and from a byte stream through the hooks of
 * AbstractTopicDetailsSubSerialiser. Beyond the base attributes it carries one boolean, whether
 * metadata is cached, written with writeBoolean and read back with readBoolean. The schema is not
 * carried on the stream and comes from the fixed TopicNotifyTopicDetailsImpl.SCHEMA.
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
 * Serialises {@link TopicNotifyTopicDetails}.
 */
public final class TopicNotifyTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<TopicNotifyTopicDetails>
{
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser
     * @param booleanSerialiser the boolean serialiser
     */
    public TopicNotifyTopicDetailsSubSerialiser(TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser)
    {
        super(TopicNotifyTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes) throws IOException
    {
        // The cast throws ClassCastException for attributes of any other topic type; the single
        // boolean written here is the only extra field.
        writeBoolean(out, ((TopicNotifyTopicDetails.Attributes)attributes).cachesMetadata());
    }

    @Override
    protected TopicNotifyTopicDetails.Schema readSchema(InputStream in) throws IOException
    {
        // Reads nothing, because all topic-notify topics share this schema constant.
        return TopicNotifyTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected TopicNotifyTopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException
    {
        // Consumes the one boolean written by writeAdditionalAttributes, so the two methods must
        // change together.
        return new TopicNotifyTopicDetailsImpl.Attributes(baseAttributes, readBoolean(in));
    }

    @Override
    protected TopicNotifyTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
    {
        return new TopicNotifyTopicDetailsImpl(
            schema,
            attributes);
    }
}
