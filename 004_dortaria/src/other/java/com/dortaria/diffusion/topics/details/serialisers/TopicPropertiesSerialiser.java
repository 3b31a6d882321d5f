/*
 * Serialises topic properties as a 32-bit entry count followed, for each entry, by a one-byte key
 * code and the value as an encoded string. Reading rebuilds them through the properties builder,
 * using the same key table to map bytes back to keys.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Object serialiser for {@link TopicProperties}
 */
public final class TopicPropertiesSerialiser extends
        AbstractSerialiser<TopicProperties> {

    /**
     * Maps each property key to the fixed byte code in the nested table; keys missing from the
     * table raise IllegalArgumentException.
     */
    private final KeyConverter keyConverter = new KeyConverter();

    /**
     * Constructor
     */
    public TopicPropertiesSerialiser() {
        super(TopicProperties.class);
    }

    @Override
    public void write(final OutputStream out, final TopicProperties value)
            throws IOException {
        // The count comes from size() while the entries come from getPropertyMap(); the two must
        // agree or the reader will take the wrong number of pairs.
        EncodedDataCodec.writeInt32(out, value.size());

        for (final Map.Entry<TopicProperties.Key, String> e : value.getPropertyMap().entrySet()) {
            // For example, LOCK_TIMEOUT is written as byte 16 followed by its string value.
            EncodedDataCodec.writeByte(out, keyConverter.toByte(e.getKey()));
            EncodedDataCodec.writeString(out, e.getValue());
        }
    }

    @Override
    protected TopicProperties readUnchecked(final InputStream in)
            throws IOException {
        final int size = EncodedDataCodec.readInt32(in);
        final TopicProperties.Builder builder = new TopicProperties.Builder();

        // A count of zero, or a negative count, runs the loop no times and builds from a builder
        // that was given no properties.
        for (int i = 0; i < size; ++i) {
            final TopicProperties.Key key = keyConverter.fromByte(EncodedDataCodec.readByte(in));

            builder.setProperty(key, EncodedDataCodec.readString(in));
        }

        return builder.build();
    }

    private static final class KeyConverter extends EnumConverter<TopicProperties.Key> {

        private KeyConverter() {
            super(TopicProperties.Key.class, new EnumConverter.ByteValues<TopicProperties.Key>() {
                @Override
                public byte value(TopicProperties.Key e) {
                    // Codes are chosen per key, not by declaration order: LOCKABLE is 17 while
                    // LOCK_TIMEOUT is 16, and many values in between are not assigned. A changed
                    // code would make earlier written data decode to a different key or fail.
                    switch (e) {
                    case ATTACHMENT_CLASS:
                        return 2;
                    case DATA_INITIALISER_CLASS:
                        return 3;
                    case DELTA_ACK_REQUIRED:
                        return 4;
                    case DELTA_ENCODING:
                        return 5;
                    case DELTA_MESSAGE_CAPACITY:
                        return 8;
                    case LOAD_ACK_REQUIRED:
                        return 10;
                    case LOAD_ENCODING:
                        return 11;
                    case LOAD_HEADERS:
                        return 14;
                    case LOAD_MESSAGE_CAPACITY:
                        return 15;
                    case LOCKABLE:
                        return 17;
                    case LOCK_TIMEOUT:
                        return 16;
                    case SUBSCRIPTION_HANDLER_CLASS:
                        return 18;
                    case PUBLISH_VALUES_ONLY:
                        return 30;
                    case VALIDATE_VALUES:
                        return 31;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }

    }

}
