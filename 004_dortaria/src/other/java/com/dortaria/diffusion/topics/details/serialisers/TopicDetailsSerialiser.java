/*
 * Writes and reads topic details with a one-byte presence marker and a one-byte topic type code,
 * then hands the rest of the payload to the handler for that type. The registry of handlers is
 * built once in the constructor from the metadata context. Both directions look up the handler by
 * topic type, so the type byte that is written must map back to the same type on reading.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object serialiser for {@link InternalTopicDetails}
 */
@CommandSerialiser(spec = "topic-details", valueType = InternalTopicDetails.class)
public final class TopicDetailsSerialiser extends
        AbstractSerialiser<InternalTopicDetails> {

    /**
     * Translates topic types to and from the single byte written after the presence marker, using
     * the table in the nested converter class.
     */
    private final TopicTypeConverter topicTypeConverter =
        new TopicTypeConverter();

    private final TopicDetailsSubSerialisers theSubSerialisers;

    /**
     * Constructor
     *
     * @param metadataContext {@link com.dortaria.diffusion.content.metadata.MetadataContext}
     */
    public TopicDetailsSerialiser(MetadataContext metadataContext) {
        super(InternalTopicDetails.class);

        theSubSerialisers = new TopicDetailsSubSerialisers(metadataContext);
    }

    @Override
    public void write(final OutputStream out, final InternalTopicDetails value)
            throws IOException {
        // The NONE constant is matched by identity and written as the single byte 0 with nothing
        // after it; any other details object takes the longer form.
        if (value == TopicDetailsImpl.NONE) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);

            final TopicType type = value.getType();
            // The lookup throws UnsupportedOperationException for a type with no registered
            // handler.
            final Serialiser<InternalTopicDetails> serialiser =
                theSubSerialisers.getSubSerialiser(type);

            // A JSON topic, for example, produces 1, then 0x0f, then the bytes written by the JSON
            // handler.
            EncodedDataCodec.writeByte(out, topicTypeConverter.toByte(type));
            serialiser.write(out, value);
        }
    }

    @Override
    protected InternalTopicDetails readUnchecked(InputStream in)
            throws IOException {
        final byte option = EncodedDataCodec.readByte(in);

        // Byte 0 decodes to the shared NONE instance, so readers can compare the result with it by
        // identity.
        if (option == 0) {
            return TopicDetailsImpl.NONE;
        }
        if (option == 1) {
            final TopicType type =
                    topicTypeConverter.fromByte(EncodedDataCodec.readByte(in));
            final Serialiser<InternalTopicDetails> serialiser =
                theSubSerialisers.getSubSerialiser(type);

            return serialiser.read(in);
        }
        // Any marker other than 0 or 1 is rejected; a stray 2, for example, raises this
        // IOException.
        throw new IOException("Invalid option");
    }

    private static final class TopicTypeConverter extends
            EnumConverter<TopicType> {

        private TopicTypeConverter() {
            super(TopicType.class, new EnumConverter.ByteValues<TopicType>() {
                @Override
                public byte value(TopicType e) {
                    // Each listed type has a distinct code, and no type uses 0x02; a type not
                    // listed here raises IllegalArgumentException.
                    switch (e) {
                    case STATELESS:
                        return 0x01;
                    case SINGLE_VALUE:
                        return 0x03;
                    case RECORD:
                        return 0x04;
                    case PROTOCOL_BUFFER:
                        return 0x05;
                    case CUSTOM:
                        return 0x06;
                    case SLAVE:
                        return 0x07;
                    case SERVICE:
                        return 0x08;
                    case PAGED_STRING:
                        return 0x09;
                    case PAGED_RECORD:
                        return 0x0a;
                    case TOPIC_NOTIFY:
                        return 0x0b;
                    case ROUTING:
                        return 0x0c;
                    case CHILD_LIST:
                        return 0x0d;
                    case BINARY:
                        return 0x0e;
                    case JSON:
                        return 0x0f;
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }

    }

}
