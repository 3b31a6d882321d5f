/*
 * Base for schema serialisers whose schema wraps a metadata object, which travels on the stream as
 * one string. write sends an empty string when the schema holds the subclass's default metadata
 * object; otherwise it sends the XML produced by the MetadataContext's metadata codec.
 * readUnchecked reverses this, turning an empty string back into the default metadata. Subclasses
 * supply getDefaultMetadata and createSchema, which builds the schema from the metadata of either
 * branch.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.content.metadata.MetadataDefaults;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicSchemaWithMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

/**
 * Base for {@link Serialiser}s for {@link TopicSchema}s with metadata.
 *
 * @param <S>
 *            The {@link TopicSchemaWithMetadata} type
 */
public abstract class TopicSchemaWithMetadataSerialiser<S extends TopicSchemaWithMetadata>
    extends AbstractSerialiser<S>
{
    private final MetadataContext theMetadataContext;

    /**
     * Constructor.
     *
     * @param schemaType
     *            the schema type
     * @param metadataContext
     *            the {@link MetadataContext}
     */
    public TopicSchemaWithMetadataSerialiser(
        Class<S> schemaType,
        MetadataContext metadataContext)
    {
        super(schemaType);
        theMetadataContext = metadataContext;
    }

    /**
     * @return the {@link MetadataDefaults}.
     */
    final MetadataDefaults getMetadataDefaults()
    {
        return theMetadataContext.getMetadataDefaults();
    }

    /**
     * @return the default metadata object.
     */
    protected abstract Object getDefaultMetadata();

    @Override
    public final void write(OutputStream out, S schema) throws IOException
    {
        final Object metadata = schema.getMetadataObject();
        // This is an identity test: only the very default object is shortened to an empty string,
        // while an equal but distinct metadata object is encoded as full XML.
        if (getDefaultMetadata() == metadata)
        {
            EncodedDataCodec.writeString(out, ""); //$NON-NLS-1$
        }
        else
        {
            try
            {
                EncodedDataCodec.writeString(out, theMetadataContext.getMetadataCodec().encode(metadata));
            }
            catch (JAXBException ex)
            {
                // JAXB failures are rethrown as IOException, so callers see only the declared
                // exception type.
                throw new IOException("Error encoding Metadata to XML", ex); //$NON-NLS-1$
            }
        }
    }

    @Override
    protected final S readUnchecked(InputStream in) throws IOException
    {
        final String xml = EncodedDataCodec.readString(in);
        // An empty string maps to the default metadata without calling the codec at all.
        if (xml.length() == 0)
        {
            return createSchema(getDefaultMetadata());
        }

        try
        {
            return createSchema(theMetadataContext.getMetadataCodec().decode(xml));
        }
        catch (JAXBException ex)
        {
            // This mirrors the write side: decoding failures surface as an IOException with the
            // JAXB cause attached.
            throw new IOException("Error decoding Metadata XML", ex); //$NON-NLS-1$
        }
    }

    /**
     * Makes a schema.
     *
     * @param metadataObject
     *            the metadata object
     *
     * @return the schema
     */
    protected abstract S createSchema(Object metadataObject);
}
