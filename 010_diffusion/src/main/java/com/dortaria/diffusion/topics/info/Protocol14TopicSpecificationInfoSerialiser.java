/*
 * Writes a topic's id and path directly, then hands the specification to a protocol 14
 * specification serialiser. The type and properties therefore use that serialiser's format instead
 * of the fixed type byte and map of the earlier format. Write and read must stay in step: id, then
 * path, then the specification.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecificationInfo} from protocol 14: topic id, topic path, then the
 * specification.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol14-topic-specification-info",
    valueType = TopicSpecificationInfo.class)
public final class Protocol14TopicSpecificationInfoSerialiser
    extends AbstractSerialiser<TopicSpecificationInfo> {

    /**
     * Supplied by the constructor and used in both directions, so writing and reading the
     * specification always agree on its format.
     */
    private final Protocol14TopicSpecificationSerialiser theSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     */
    public Protocol14TopicSpecificationInfoSerialiser(
        Protocol14TopicSpecificationSerialiser specificationSerialiser) {

        theSpecificationSerialiser = specificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSpecificationInfo value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeString(out, value.getPath());
        theSpecificationSerialiser.write(out, value.getSpecification());
    }

    @Override
    protected TopicSpecificationInfo readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final String path = EncodedDataCodec.readString(in);
        // The specification is read last because write emits it after the id and path.
        return new TopicSpecificationInfo(topicId, path, theSpecificationSerialiser.read(in));
    }
}
