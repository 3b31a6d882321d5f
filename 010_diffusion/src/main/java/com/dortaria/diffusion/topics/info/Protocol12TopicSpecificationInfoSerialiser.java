/*
 * Encodes a topic's id, path, type and properties for peers before protocol 14. The type is
 * written as a single code byte through the topic type converter rather than as a full
 * specification. readUnchecked reads the four fields back in the same order and rebuilds a
 * TopicSpecificationImpl from the type and the property map.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecificationInfo} before protocol 14: topic id, topic path, the
 * topic type code, then the properties. These protocols have no code for an unknown topic type.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol12-topic-specification-info",
    valueType = TopicSpecificationInfo.class)
public final class Protocol12TopicSpecificationInfoSerialiser
    extends AbstractSerialiser<TopicSpecificationInfo> {

    /**
     * A single converter maps topic types to code bytes for write and back to types for read, so
     * both directions use the same table.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES = TopicTypeCodes.TOPIC_TYPES.converter();

    @Override
    public void write(OutputStream out, TopicSpecificationInfo value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getSpecification().getType()));
        EncodedDataCodec.writeStringMap(out, value.getSpecification().getProperties());
    }

    @Override
    protected TopicSpecificationInfo readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final String path = EncodedDataCodec.readString(in);
        // The type byte is read after the path and before the property map, matching the order
        // write emits; reading it out of place would misinterpret every field that follows.
        final TopicType type = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        return new TopicSpecificationInfo(topicId, path, new TopicSpecificationImpl(type, EncodedDataCodec.readStringMap(in)));
    }
}
