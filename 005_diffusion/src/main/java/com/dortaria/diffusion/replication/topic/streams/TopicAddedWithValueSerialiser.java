/*
 * Converts TopicAddedWithValue to and from a stream. The specification info is written through the
 * injected serialiser, followed by the value as an encoded byte array, and reading consumes the
 * same two parts in the same order to rebuild the object. The annotation labels the class with a
 * spec name and the value type it handles.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicAddedWithValue.
 *
 */
@Immutable
@CommandSerialiser(spec = "topic-added-with-value", valueType = TopicAddedWithValue.class)
public final class TopicAddedWithValueSerialiser extends AbstractSerialiser<TopicAddedWithValue> {

    private final Protocol14TopicSpecificationInfoSerialiser infoSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification info serialiser
     */
    public TopicAddedWithValueSerialiser(
            final Protocol14TopicSpecificationInfoSerialiser specificationSerialiser) {
        this.infoSerialiser = specificationSerialiser;
    }

    @Override
    public void write(final OutputStream out, final TopicAddedWithValue topicAdded) throws IOException {
        infoSerialiser.write(out, topicAdded.getTopicSpecificationInfo());

        // Written after the specification so that readUnchecked, which reads the specification
        // first, sees the fields in the order they were written; swapping either side breaks
        // decoding.
        EncodedDataCodec.writeByteArray(out, topicAdded.getValue());
    }

    @Override
    public TopicAddedWithValue readUnchecked(final InputStream in) throws IOException {
        final TopicSpecificationInfo info = infoSerialiser.read(in);
        final byte[] value = EncodedDataCodec.readByteArray(in);

        return new TopicAddedWithValue(info, value);
    }
}
