/*
 * Encodes and decodes TopicWillParameters as a topic path string followed by one byte for the Will
 * value. The nested converter supplies the byte for each Will constant, and both write and
 * readUnchecked use it, so both directions share the same mapping.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParameters.Will;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicWillParameters message
 *
 */
@Immutable
@CommandSerialiser(spec = "topic-will-parameters", valueType = TopicWillParameters.class)
public final class TopicWillParametersSerialiser extends AbstractSerialiser<TopicWillParameters> {
    
    /**
     * Built once per serialiser and reused for every write and read.
     */
    private final WillConverter willConverter = new WillConverter();
    
    /**
     * Constructor
     */
    public TopicWillParametersSerialiser() {
        super(TopicWillParameters.class);
    }

    @Override
    public void write(OutputStream out, TopicWillParameters value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        EncodedDataCodec.writeByte(out, willConverter.toByte(value.getWill()));
    }

    @Override
    protected TopicWillParameters readUnchecked(InputStream in) throws IOException {
        // Fields are read in the order write emits them: the path first, then the will byte.
        final String path = EncodedDataCodec.readString(in);
        final Will will = willConverter.fromByte(EncodedDataCodec.readByte(in));
        return new TopicWillParameters(path, will);
    }

    /**
     * Converts Will enum to/from bytes
     */
    private static final class WillConverter extends EnumConverter<Will> {

        private WillConverter() {
            super(
                Will.class,
                new EnumConverter.ByteValues<Will>() {
                    @Override
                    public byte value(Will e) {
                        // REMOVE_TOPICS is encoded as 0. Any other constant reaches default and
                        // raises IllegalArgumentException, so in write that happens after the path
                        // string has already been written to the stream.
                        switch(e) {
                        case REMOVE_TOPICS: return 0;
                        default:
                            throw new IllegalArgumentException();
                        }
                    }
                }
            );
        }
    };

}
