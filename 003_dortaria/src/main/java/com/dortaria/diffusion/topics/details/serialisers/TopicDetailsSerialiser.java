/*
 * Reads and writes a TopicDetails value, including the absent value TopicDetailsImpl.NONE, and
 * hands all type-specific content to a sub-serialiser. The wire layout is a byte 0 for NONE;
 * otherwise a byte 1, then the type code byte, then whatever that type's sub-serialiser writes.
 * TopicDetailsSubSerialisers, built once from the MetadataContext, supplies the sub-serialiser on
 * both paths.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicDetails}.
 */
public final class TopicDetailsSerialiser
    extends AbstractSerialiser<TopicDetails>
{
    /**
     * Maps the type code byte read from the stream back to its TopicType.
     */
    private final ByteEnumConverter<TopicType> topicTypeConverter =
        ByteEnumConverter.forClass(TopicType.class);
    private final TopicDetailsSubSerialisers theSubSerialisers;

    /**
     * Constructor.
     *
     * @param metadataContext
     *            the {@link MetadataContext}
     */
    public TopicDetailsSerialiser(MetadataContext metadataContext)
    {
        super(TopicDetails.class);
        theSubSerialisers = new TopicDetailsSubSerialisers(metadataContext);
    }

    @Override
    public void write(OutputStream out, TopicDetails value) throws IOException
    {
        // This is an identity test: only the NONE instance itself is written as absent, and any
        // other instance goes through the type path.
        if (value == TopicDetailsImpl.NONE)
        {
            EncodedDataCodec.writeByte(out, (byte)0);
        }
        else
        {
            EncodedDataCodec.writeByte(out, (byte)1);

            final TopicType type = value.getType();
            // The lookup runs after the presence byte is written, so an unsupported type throws
            // UnsupportedOperationException with byte 1 already on the stream.
            final Serialiser<TopicDetails> serialiser =
                theSubSerialisers.getSubSerialiser(type);

            EncodedDataCodec.writeByte(out, type.getCode());
            serialiser.write(out, value);
        }
    }

    @Override
    protected TopicDetails readUnchecked(InputStream in) throws IOException
    {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0)
        {
            return TopicDetailsImpl.NONE;
        }
        else if (option == 1)
        {
            final TopicType type = topicTypeConverter.fromCode(EncodedDataCodec.readByte(in));
            final Serialiser<TopicDetails> serialiser =
                theSubSerialisers.getSubSerialiser(type);

            return serialiser.read(in);
        }
        // Any option byte other than 0 or 1, for example 2, is rejected here.
        throw new IOException("Invalid option");
    }
}
