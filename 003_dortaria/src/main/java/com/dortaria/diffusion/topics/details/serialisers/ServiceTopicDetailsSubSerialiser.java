/*
 * Converts service topic details to and from a byte stream by filling in the hooks of
 * AbstractTopicDetailsSubSerialiser. Besides the base attributes, a service topic carries three
 * extra fields. writeAdditionalAttributes writes them and readAttributes reads them back in the
 * same order. The schema never travels on the stream; it is taken from the fixed
 * ServiceTopicDetailsImpl.SCHEMA. createDetails joins the schema and the attributes into a
 * ServiceTopicDetailsImpl.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.ServiceTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises {@link ServiceTopicDetails}.
 */
public final class ServiceTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<ServiceTopicDetails>
{
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser
     * @param booleanSerialiser the boolean serialiser
     */
    public ServiceTopicDetailsSubSerialiser(TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser)
    {
        super(ServiceTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    @Override
    protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes) throws IOException
    {
        // The cast throws ClassCastException if attributes of another topic type reach this
        // serialiser.
        final ServiceTopicDetails.Attributes svAttributes = (ServiceTopicDetails.Attributes)attributes;
        // The field order here is the wire format: service type, then handler, then the 64-bit
        // request timeout, and readAttributes must consume them in exactly this order.
        EncodedDataCodec.writeString(out, svAttributes.getServiceType());
        EncodedDataCodec.writeString(out, svAttributes.getHandler());
        EncodedDataCodec.writeInt64(out, svAttributes.getRequestTimeout());
    }

    @Override
    protected ServiceTopicDetails.Schema readSchema(InputStream in) throws IOException
    {
        // Reads nothing from the stream, because every service topic shares this one schema
        // constant.
        return ServiceTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected ServiceTopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException
    {
        // Java evaluates constructor arguments left to right, so the two strings and the timeout
        // are read in the order writeAdditionalAttributes wrote them.
        return new ServiceTopicDetailsImpl.Attributes(baseAttributes, new ServiceTopicDetailsImpl.Attributes.ServiceDetail(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readInt64(in)));
    }

    @Override
    protected ServiceTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
    {
        return new ServiceTopicDetailsImpl(schema, attributes);
    }
}
