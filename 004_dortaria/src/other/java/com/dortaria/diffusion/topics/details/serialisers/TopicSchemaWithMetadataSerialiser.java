package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.content.metadata.MetadataCodecException;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.content.metadata.MetadataDefaults;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicSchemaWithMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract superclass for all serialisers handling instances of
 * {@link TopicSchemaWithMetadata}.
 *
 * @param <S> the type of the schema instances
 */
public abstract class TopicSchemaWithMetadataSerialiser<S extends TopicSchemaWithMetadata>
        extends AbstractSerialiser<S> {

    /**
     * The {@link MetadataContext}.
     */
    private final MetadataContext theMetadataContext;

    /**
     * Constructor.
     *
     * @param schemaType the {@link Class} of the schema
     * @param metadataContext the {@link MetadataContext}
     */
    public TopicSchemaWithMetadataSerialiser(
            Class<S> schemaType,
            MetadataContext metadataContext) {
        super(schemaType);
        theMetadataContext = metadataContext;
    }

    /**
     * Getter for {@link MetadataDefaults}.
     *
     * @return the {@link MetadataDefaults}
     */
    final MetadataDefaults getMetadataDefaults() {
        // Asked for each time it is needed rather than kept, so it follows what the context holds
        // at that moment.
        return theMetadataContext.getMetadataDefaults();
    }

    @Override
    public final void write(
            OutputStream out,
            S schema)
            throws IOException {
        Object metadata = schema.getMetadataObject();
        // This compares by identity, not equality. Only the default object itself gets the short
        // form; an equal copy is encoded in full.
        if (getDefaultMetadata() == metadata) {
            // A zero-length string marks the default metadata. readUnchecked turns it back into
            // getDefaultMetadata().
            EncodedDataCodec.writeString(out, "");
        } else {
            try {
                EncodedDataCodec.writeString(
                        out,
                        theMetadataContext.getMetadataCodec().encode(metadata));
            } catch (MetadataCodecException ex) {
                // Encoding failures surface as IOException, with the codec exception as the cause.
                throw new IOException("Error encoding Metadata to XML", ex);
            }
        }
    }

    @Override
    protected final S readUnchecked(InputStream in)
        throws IOException {
        String metadataXml = EncodedDataCodec.readString(in);
        // Encoded metadata must therefore never be zero-length, or it would be read back as the
        // default.
        if (metadataXml.length() == 0) {
            return createSchema(getDefaultMetadata());
        } else {
            try {
                return createSchema(
                    theMetadataContext.getMetadataCodec().decode(metadataXml));
            } catch (MetadataCodecException ex) {
                // Decoding failures surface as IOException, with the codec exception as the cause.
                throw new IOException("Error decoding Metadata XML", ex);
            }
        }
    }

    /**
     * Construct a new schema.
     *
     * @param metadata - the metadata object
     * @return a new schema of the type managed by this serialiser
     */
    protected abstract S createSchema(Object metadata);

    /**
     * Returns the default metadata object.
     *
     * @return the default metadata for this schema type
     */
    protected abstract Object getDefaultMetadata();
}
