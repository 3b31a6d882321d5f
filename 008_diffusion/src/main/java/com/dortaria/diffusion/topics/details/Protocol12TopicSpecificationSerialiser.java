/*
 * Writes a topic specification as one byte for its topic type, mapped through the converter from
 * TopicTypeCodes.TOPIC_TYPES, then its properties as a string map. It reads the same pair back
 * into a TopicSpecificationImpl. The protocol 14 serialiser has the same layout and differs only
 * in its code table.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecification} before protocol 14: the topic type code, then the
 * properties. These protocols have no code for an unknown topic type.
 */
@Immutable
@CommandSerialiser(spec = "protocol12-topic-specification", valueType = TopicSpecification.class)
public final class Protocol12TopicSpecificationSerialiser extends AbstractSerialiser<TopicSpecification> {

    /**
     * Write and read both use this one converter, so the byte for each topic type is fixed by
     * TopicTypeCodes.TOPIC_TYPES.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES = TopicTypeCodes.TOPIC_TYPES.converter();

    @Override
    public void write(OutputStream out, TopicSpecification value) throws IOException {
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getType()));
        EncodedDataCodec.writeStringMap(out, value.getProperties());
    }

    @Override
    protected TopicSpecification readUnchecked(InputStream in) throws IOException {
        // The type byte is read before the property map, as written.
        final TopicType type = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        return new TopicSpecificationImpl(type, EncodedDataCodec.readStringMap(in));
    }
}
