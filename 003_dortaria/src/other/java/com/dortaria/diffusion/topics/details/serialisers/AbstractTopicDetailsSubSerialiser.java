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
 * Partial common implementation of
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser}.
 *
 * @param <T> the type handled by the serialiser.
 *
 */
/* package */abstract class AbstractTopicDetailsSubSerialiser<T extends TopicDetails>
    extends AbstractSerialiser<T> {
    /**
     * These two serialisers encode the common attribute block, so every topic type lays out that
     * block the same way.
     */
    private final TopicPropertiesSerialiser theTopicPropertiesSerialiser;
    private final BooleanSerialiser theBooleanSerialiser;

    /**
     * Constructor.
     *
     * @param detailsType the topic details type class.
     * @param topicPropertiesSerialiser the topic properties serialiser.
     * @param booleanSerialiser the boolean serialiser.
     */
    /* package*/ AbstractTopicDetailsSubSerialiser(
        final Class<T> detailsType,
        final TopicPropertiesSerialiser topicPropertiesSerialiser,
        final BooleanSerialiser booleanSerialiser) {
        super(detailsType);
        theTopicPropertiesSerialiser = topicPropertiesSerialiser;
        theBooleanSerialiser = booleanSerialiser;
    }

    /**
     * Write a boolean value.
     *
     * @param out the output stream
     * @param bool the boolean value.
     * @throws IOException on extremely bad buffer access
     */
    protected final void writeBoolean(OutputStream out, boolean bool) throws IOException {
        theBooleanSerialiser.write(out, Boolean.valueOf(bool));
    }

    /**
     * Read a boolean value.
     *
     * @param in the input stream.
     * @return the boolean value
     * @throws IOException on extremely bad buffer access
     */
    protected final boolean readBoolean(InputStream in) throws IOException {
        return theBooleanSerialiser.read(in).booleanValue();
    }

    /**
     * The layout is a schema flag byte, then the schema bytes, then an attributes flag byte, then
     * the common attributes, then the subclass attributes. Each level adds to the one below it.
     * BASIC is written as the single byte 0. SCHEMA is written as 1, the schema, then 0.
     */
    @Override
    public final void write(final OutputStream out, final T details) throws IOException {
        final TopicDetails.Level level = details.getLevel();

        // Any level other than BASIC or SCHEMA goes through both else branches, so it writes the
        // schema and all attributes.
        if (level == TopicDetails.Level.BASIC) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            // Subclasses that do not override writeSchema write nothing here. Each subclass's
            // readSchema must consume exactly the bytes its writeSchema produced, or the
            // attributes flag is read from the wrong position.
            writeSchema(out, details.getSchema());

            if (level == TopicDetails.Level.SCHEMA) {
                EncodedDataCodec.writeByte(out, (byte) 0);
            }
            else {
                EncodedDataCodec.writeByte(out, (byte) 1);

                final TopicDetails.Attributes attributes = details.getAttributes();

                // The common attributes must come before the subclass ones, because readAttributes
                // reads the common block first and only then hands the stream to the subclass.
                writeCommonAttributes(out, attributes);
                writeAdditionalAttributes(out, attributes);
            }
        }
    }

    /**
     * Write the details schema.
     *
     * <p>The specific serialiser will only ever be passed the correct type of
     * schema.</p>
     *
     * @param out the output stream
     * @param schema the details schema.
     * @throws IOException on extremely bad buffer access
     */
    protected void writeSchema(OutputStream out, TopicDetails.Schema schema) throws IOException {
        // do nothing
    }

    /**
     * Write the "common" attributes.
     *
     * @param out the output stream
     * @param attributes the details attributes
     * @throws IOException on extremely bad buffer access
     */
    private void writeCommonAttributes(OutputStream out, TopicDetails.Attributes attributes) throws IOException {
        // The field order is autoSubscribes, tidiesOnUnsubscribe, reference, properties. It must
        // match readAttributes exactly. The cast requires the attributes to also implement
        // TopicDetailsAttributes, otherwise a ClassCastException is thrown.
        writeBoolean(out, attributes.autoSubscribes());
        writeBoolean(out, attributes.tidiesOnUnsubscribe());
        EncodedDataCodec.writeString(out, attributes.getReference());
        theTopicPropertiesSerialiser.write(out, ((TopicDetailsAttributes) attributes).getTopicProperties());
    }

    /**
     * Write any additional attributes.
     *
     * <p>The specific serialiser will only ever be passed the correct type of
     * attributes.</p>
     *
     * @param out the output stream
     * @param attributes the details attributes
     * @throws IOException on extremely bad buffer access
     */
    protected void writeAdditionalAttributes(
        OutputStream out,
        TopicDetails.Attributes attributes) throws IOException {
        // do nothing
    }

    @Override
    protected final T readUnchecked(InputStream in) throws IOException {
        // Each flag byte must be exactly 0 or 1. Any other value raises IOException instead of
        // reading on with an unknown layout. When a part is absent, createDetails receives null
        // for it.
        byte schemaOption = EncodedDataCodec.readByte(in);
        if (schemaOption == 0) {
            return createDetails(null, null);
        }
        else if (schemaOption == 1) {
            TopicDetails.Schema schema = readSchema(in);
            byte attributesOption = EncodedDataCodec.readByte(in);
            if (attributesOption == 0) {
                return createDetails(schema, null);
            }
            else if (attributesOption == 1) {
                TopicDetails.Attributes attributes = readAttributes(in);
                return createDetails(schema, attributes);
            }
            else {
                throw new IOException("Invalid attributes option");
            }
        }
        else {
            throw new IOException("Invalid schema option");
        }
    }

    /**
     * Read the details schema.
     *
     * @param in the input stream.
     * @return the schema details element.
     * @throws IOException on extremely bad buffer access
     */
    protected abstract TopicDetails.Schema readSchema(InputStream in) throws IOException;

    /**
     * Read the common attributes.
     *
     * @param in the input stream.
     * @return the attributes.
     * @throws IOException on extremely bad buffer access
     */
    private TopicDetails.Attributes readAttributes(InputStream in) throws IOException {
        // This reads the fields in the same order that writeCommonAttributes wrote them.
        boolean autoSubscribe = readBoolean(in);
        boolean tidyOnUnsubscribe = readBoolean(in);
        String reference = EncodedDataCodec.readString(in);
        TopicProperties properties = theTopicPropertiesSerialiser.read(in);

        // The subclass reads its own fields after the common ones and wraps these base attributes.
        return readAttributes(in,
            new TopicDetailsAttributes.BaseAttributes(autoSubscribe, tidyOnUnsubscribe, reference, properties));
    }

    /**
     * Read any additional attributes.
     *
     * @param in the input stream.
     * @param baseAttributes the base attributes.
     * @return the attributes.
     * @throws IOException on extremely bad buffer access
     */
    protected abstract TopicDetails.Attributes readAttributes(InputStream in,
        TopicDetailsAttributes.BaseAttributes baseAttributes) throws IOException;

    /**
     * Create the topic details.
     *
     * @param schema the schema.
     * @param attributes the attributes.
     * @return the topic details.
     */
    protected abstract T createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes);
}
