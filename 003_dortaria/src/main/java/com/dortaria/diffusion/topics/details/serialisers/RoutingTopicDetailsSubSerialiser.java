/*
 * Converts routing topic details to and from bytes in the base class format. No schema bytes are
 * encoded, since reading returns a fixed schema, and the attributes carry one extra string, the
 * handler, after the common ones.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.RoutingTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link com.dortaria.diffusion.io.serialisation.Serialiser}
 * for {@link RoutingTopicDetails}.
 *
 */
public final class RoutingTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<RoutingTopicDetails> {
    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    public RoutingTopicDetailsSubSerialiser(
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(RoutingTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
    }

    /**
     * Appends the handler after the booleans, reference and topic properties written by the base;
     * nothing follows it.
     */
    @Override
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        RoutingTopicDetails.Attributes theAttributes = (RoutingTopicDetails.Attributes) attributes;
        EncodedDataCodec.writeString(out, theAttributes.getHandler());
    }

    @Override
    protected RoutingTopicDetails.Schema readSchema(InputStream in) throws IOException {
        // Consumes no bytes, matching the inherited writeSchema, which writes none; the next byte
        // read is therefore the attributes option.
        return RoutingTopicDetailsImpl.SCHEMA;
    }

    @Override
    protected RoutingTopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // The handler string is read right after the topic properties, the same position it was
        // written.
        return new RoutingTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
    }

    @Override
    protected RoutingTopicDetails createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // Schema and attributes arrive as null for the parts the option bytes marked absent.
        return new RoutingTopicDetailsImpl(schema, attributes);
    }
}
