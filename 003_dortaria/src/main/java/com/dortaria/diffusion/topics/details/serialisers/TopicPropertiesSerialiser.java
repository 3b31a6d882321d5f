/*
 * Encodes a TopicProperties map as a 32-bit entry count, followed by a one-byte key code and a
 * string value for each entry. On read it rebuilds the map through TopicProperties.Builder. The
 * count written by write drives the read loop, so it must equal the number of entries that follow.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * {@link Serialiser} for {@link TopicProperties}.
 */
public final class TopicPropertiesSerialiser
    extends AbstractSerialiser<TopicProperties>
{
    /**
     * Turns the key code byte back into its TopicProperties.Key on read.
     */
    private final ByteEnumConverter<TopicProperties.Key> keyConverter =
        ByteEnumConverter.forClass(TopicProperties.Key.class);

    /**
     * Constructor.
     */
    public TopicPropertiesSerialiser()
    {
        super(TopicProperties.class);
    }

    @Override
    public void write(OutputStream out, TopicProperties value) throws IOException
    {
        // For two properties the stream holds the count 2, then key byte, string, key byte,
        // string.
        EncodedDataCodec.writeInt32(out, value.size());
        for (Map.Entry<TopicProperties.Key, String> entry : value.getPropertyMap().entrySet())
        {
            EncodedDataCodec.writeByte(out, entry.getKey().getCode());
            EncodedDataCodec.writeString(out, entry.getValue());
        }
    }

    @Override
    protected TopicProperties readUnchecked(InputStream in) throws IOException
    {
        final int size = EncodedDataCodec.readInt32(in);
        final TopicProperties.Builder builder = new TopicProperties.Builder();
        // A count of zero, or a negative count, skips the loop and yields properties with no
        // entries.
        for (int i = 0; i < size; i++)
        {
            final TopicProperties.Key key = keyConverter.fromCode(EncodedDataCodec.readByte(in));
            final String value = EncodedDataCodec.readString(in);
            builder.setProperty(key, value);
        }
        return builder.build();
    }
}
