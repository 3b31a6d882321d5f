/*
 * Converts single-value topic details to and from a byte stream through the hooks of
 * AbstractTopicDetailsSubSerialiser. Unlike the types with a fixed schema constant, the schema
 * here is read from and written to the stream, and both directions delegate it to the injected
 * SingleValueTopicSchemaSerialiser. The attributes carry nothing beyond the base attributes.
 * createDetails joins the two into a SingleValueTopicDetailsImpl.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.SingleValueTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.SingleValueTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises {@link SingleValueTopicDetails}.
 */
public final class SingleValueTopicDetailsSubSerialiser
    extends AbstractTopicDetailsSubSerialiser<SingleValueTopicDetails>
{
    /**
     * The schema serialiser supplied by the caller; writeSchema and readSchema both go through it,
     * which keeps the two directions symmetric.
     */
    private final SingleValueTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor.
     *
     * @param topicPropertiesSerialiser the topic properties serialiser
     * @param booleanSerialiser the boolean serialiser
     * @param schemaSerialiser the schema serialiser
     */
    public SingleValueTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser,
        SingleValueTopicSchemaSerialiser schemaSerialiser)
    {
        super(SingleValueTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(OutputStream out, TopicDetails.Schema schema) throws IOException
    {
        // The cast assumes the schema is a SingleValueTopicSchema; any other implementation throws
        // ClassCastException.
        theSchemaSerialiser.write(out, (SingleValueTopicSchema)schema);
    }

    @Override
    protected SingleValueTopicDetails.Schema readSchema(InputStream in) throws IOException
    {
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected SingleValueTopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException
    {
        // No extra fields are read here, so for this type nothing beyond the base attributes may
        // have been written.
        return new SingleValueTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected SingleValueTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
    {
        return new SingleValueTopicDetailsImpl(
            schema,
            attributes);
    }
}
