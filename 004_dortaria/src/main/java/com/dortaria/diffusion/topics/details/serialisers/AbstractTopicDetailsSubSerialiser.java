package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;
import com.dortaria.diffusion.topics.details.TopicProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract serialiser for {@link TopicDetails}.
 */
/* package */
abstract class AbstractTopicDetailsSubSerialiser<T extends TopicDetails> extends AbstractSerialiser<T> {

    private final TopicPropertiesSerialiser theTopicPropertiesSerialiser;
    private final BooleanSerialiser theBooleanSerialiser;

    /**
     * Constructor.
     *
     * @param detailsType
     * @param topicPropertiesSerialiser
     * @param booleanSerialiser
     */
    /* package */ AbstractTopicDetailsSubSerialiser(
        Class<T> detailsType,
        TopicPropertiesSerialiser topicPropertiesSerialiser,
        BooleanSerialiser booleanSerialiser
        ) {
        super(detailsType);
        theTopicPropertiesSerialiser = topicPropertiesSerialiser;
        theBooleanSerialiser = booleanSerialiser;
    }

    /**
     * Write a boolean value to the output.
     *
     * @param out
     * @param bool
     * @throws IOException
     */
    protected final void writeBoolean(OutputStream out, boolean bool) throws IOException {
        theBooleanSerialiser.write(out, Boolean.valueOf(bool));
    }

    /**
     * Read a boolean value from the input.
     *
     * @param in
     * @return the value read
     * @throws IOException
     */
    protected final boolean readBoolean(InputStream in) throws IOException {
        return theBooleanSerialiser.read(in).booleanValue();
    }

    /**
     * Wire layout: a byte 0 ends a basic-level record. A byte 1 is followed by the schema, then a
     * second byte: 0 ends a schema-level record. 1 is followed by the common attributes, then the
     * subclass attributes. readUnchecked reads in exactly this order.
     */
    @Override
    public final void write(
        OutputStream out,
        T details) throws IOException {
        final TopicDetails.Level level = details.getLevel();

        // Basic level

        if (level == TopicDetails.Level.BASIC) {
            // Write "has schema and attributes" option
            EncodedDataCodec.writeByte(out, (byte) 0);
            return;
        }

        // Schema

        // Write "has schema and attributes" option
        EncodedDataCodec.writeByte(out, (byte) 1);

        // The schema sits between the two option bytes; subclasses with no schema state write
        // nothing here.
        writeSchema(out, details.getSchema());

        if (level == TopicDetails.Level.SCHEMA) {
            // Write "has attributes" option
            EncodedDataCodec.writeByte(out, (byte) 0);
            return;
        }
        // Write "has attributes" option
        EncodedDataCodec.writeByte(out, (byte) 1);

        // Attributes

        final TopicDetails.Attributes attributes = details.getAttributes();
        // Common attributes must come before subclass attributes, because readAttributes reads
        // them in that order.
        writeCommonAttributes(out, attributes);
        writeAdditionalAttributes(out, attributes);
    }

    /**
     * Write any subclass-specific schema  elements.
     *
     * @param out
     * @param schema
     * @throws IOException
     */
    protected void writeSchema(
        OutputStream out,
        TopicDetails.Schema schema) throws IOException {
    }

    private void writeCommonAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes
        ) throws IOException
        {
        // Write "has common attributes" option
        writeBoolean(out, true);

        // Attributes common to TopicDetails
        writeBoolean(out, attributes.tidiesOnUnsubscribe());
        EncodedDataCodec.writeString(out, attributes.getReference());
        // The cast assumes the attributes are a TopicDetailsAttributes; any other implementation
        // throws ClassCastException.
        theTopicPropertiesSerialiser.write(out, ((TopicDetailsAttributes) attributes).getTopicProperties());
    }

    /**
     * Write any subclass-specific attributes.
     *
     * @param out
     * @param attributes
     * @throws IOException
     */
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
    }

    @Override
    protected final T readUnchecked(
        InputStream in) throws IOException {

        // Only 0 and 1 are valid here; any other value is taken as corrupt input and rejected.
        final byte schemaOption = EncodedDataCodec.readByte(in);
        if (schemaOption == 0) {
            // Basic-level records carry nothing more, so the subclass's prebuilt instance is
            // returned.
            return basicDetails();
        } else if (schemaOption != 1) {
            throw new IOException("Invalid schema option");
        }

        final TopicDetails.Schema schema = readSchema(in);

        final byte attributesOption = EncodedDataCodec.readByte(in);
        if (attributesOption == 0) {
            // Schema-level details have no attributes, so null is passed.
            return createDetails(schema, null);
        } else if (attributesOption != 1) {
            throw new IOException("Invalid attributes option");
        }

        final TopicDetails.Attributes attributes = readAttributes(in);

        return createDetails(schema, attributes);
    }

    /**
     * Read the subclass-specific schema.
     *
     * @param in
     * @return the schema
     * @throws IOException
     */
    protected abstract TopicDetails.Schema readSchema(InputStream in) throws IOException;

    /**
     * The writer always sets the "has common attributes" flag to true. Its value is dropped, but
     * it must still be consumed to keep the stream aligned.
     */
    private TopicDetails.Attributes readAttributes(InputStream in) throws IOException {

        // Read and ignore the "has common attributes" option
        readBoolean(in);

        // Topic details base attributes
        final boolean tidyOnUnsubscribe = readBoolean(in);
        final String reference = EncodedDataCodec.readString(in);
        final TopicProperties topicProperties;
        topicProperties = theTopicPropertiesSerialiser.read(in);

        // The base attributes are read first and passed on, so the subclass reads only its own
        // fields after them.
        return readAttributes(in,
            new TopicDetailsAttributes.BaseAttributes(tidyOnUnsubscribe, reference, topicProperties));
    }

    /**
     * Read any subclass-specific attributes.
     *
     * @param in
     * @param baseAttributes
     * @return the attributes
     * @throws IOException
     */
    protected abstract TopicDetails.Attributes readAttributes(
        InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException;

    /**
     * Create a basic details instance.
     *
     * @return basic details instance
     */
    protected abstract T basicDetails();

    /**
     * Create a details instance.
     *
     * @param schema
     * @param attributes
     *
     * @return details instance
     */
    protected abstract T createDetails(
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes);
}
