/*
 * Supplies the single-value hooks of the abstract topic-details sub-serialiser. The schema is
 * delegated to the single-value schema serialiser, so it travels as metadata text, or as a
 * zero-length string for default metadata. Reading the attributes consumes no bytes beyond the
 * base attributes already decoded.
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
 * Object serialiser for {@link SingleValueTopicDetails}
 */
public final class SingleValueTopicDetailsSubSerialiser extends
        AbstractTopicDetailsSubSerialiser<SingleValueTopicDetails> {

    /**
     * One shared details object with null schema and null attributes, built once for the class and
     * returned by every call to basicDetails.
     */
    private static final SingleValueTopicDetails BASIC_DETAILS =
        new SingleValueTopicDetailsImpl(null, null);

    /**
     * Supplied by the registry, which builds a single schema serialiser from its metadata context
     * for this handler.
     */
    private final SingleValueTopicSchemaSerialiser theSchemaSerialiser;

    /**
     * Constructor
     *
     * @param topicPropertiesSerialiser {@link TopicProperties} serialiser
     * @param booleanSerialiser general {@link Boolean} serialiser
     * @param schemaSerialiser {@link SingleValueTopicSchema} serialiser
     */
    public SingleValueTopicDetailsSubSerialiser(
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser,
        SingleValueTopicSchemaSerialiser schemaSerialiser) {
        super(
            SingleValueTopicDetails.class,
            topicPropertiesSerialiser,
            booleanSerialiser);

        theSchemaSerialiser = schemaSerialiser;
    }

    @Override
    protected void writeSchema(
            final OutputStream out,
            final TopicDetails.Schema schema) throws IOException {
        // The cast means only single-value schemas may be written here; any other schema class
        // raises ClassCastException.
        theSchemaSerialiser.write(out, (SingleValueTopicSchema) schema);
    }

    @Override
    protected SingleValueTopicDetails.Schema readSchema(final InputStream in) throws IOException {
        return theSchemaSerialiser.read(in);
    }

    @Override
    protected SingleValueTopicDetails.Attributes readAttributes(
            final InputStream in,
            final TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException {
        // Wraps the base attributes without reading from in, so for this type no type-specific
        // attribute bytes are expected.
        return new SingleValueTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    protected SingleValueTopicDetails basicDetails() {
        return BASIC_DETAILS;
    }

    @Override
    protected SingleValueTopicDetails createDetails(
            final TopicDetails.Schema schema,
            final TopicDetails.Attributes attributes) {
        return new SingleValueTopicDetailsImpl(schema, attributes);
    }

}
