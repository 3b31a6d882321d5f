/*
 * Serialises a schema by writing its metadata as a single encoded string and reads it back the
 * same way, while subclasses decide how to build a schema and what the default metadata is.
 * Default metadata, compared by reference, is written as an empty string, and an empty string on
 * read yields the default again, so the default never passes through the codec. Codec errors
 * become IOException in both directions.
 */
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
 * Base class for the schema serialisers with metadata.
 *
 * @param <S> Schema class
 */
public abstract class TopicSchemaWithMetadataSerialiser<S extends TopicSchemaWithMetadata>
    extends AbstractSerialiser<S> {

    /**
     * Supplies both the metadata codec and the metadata defaults.
     */
    private final MetadataContext theMetadataContext;

    /**
     * Constructor.
     *
     * @param metadataContext the metadata context
     */
    public TopicSchemaWithMetadataSerialiser(MetadataContext metadataContext) {
        theMetadataContext = metadataContext;
    }

    /**
     * Called on every read, with either the default metadata or the decoded metadata.
     */
    protected abstract S createSchema(Object metadata);

    /**
     * Must return the same instance each time for the identity check in write to match.
     */
    protected abstract Object getDefaultMetadata();

    /**
     * @return the metadata defaults (injected dependency)
     */
    final MetadataDefaults getMetadataDefaults() {
        return theMetadataContext.getMetadataDefaults();
    }

    @Override
    public final void write(OutputStream out, S schema) throws IOException {
        Object metadata = schema.getMetadataObject();
        // Identity rather than equals: metadata equal to the default but held in a different
        // object is still encoded.
        if (getDefaultMetadata() == metadata) {
            EncodedDataCodec.writeString(out, "");
        }
        else {
            try {
                EncodedDataCodec.writeString(out,
                    theMetadataContext.getMetadataCodec().encode(metadata));
            }
            catch (MetadataCodecException ex) {
                throw new IOException("Error encoding Metadata to XML", ex);
            }
        }
    }

    @Override
    protected final S readUnchecked(InputStream in) throws IOException {
        String xml = EncodedDataCodec.readString(in);
        // Example: a stream holding the empty string gives createSchema(getDefaultMetadata()),
        // mirroring what write emits for the default.
        if (xml.length() == 0) {
            return createSchema(getDefaultMetadata());
        }
        else {
            try {
                return createSchema(theMetadataContext.getMetadataCodec().decode(xml));
            }
            catch (MetadataCodecException ex) {
                throw new IOException("Error decoding Metadata XML", ex);
            }
        }
    }
}
