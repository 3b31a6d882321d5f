/*
 * Writes each TopicId to a stream as one 32-bit integer through EncodedDataCodec, and
 * readUnchecked reads that integer back into a new TopicId, so the two methods mirror each other.
 */
package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for topic IDs.
 *
 */
@CommandSerialiser(spec = "topic-id", valueType = TopicId.class)
public final class TopicIdSerialiser extends AbstractSerialiser<TopicId> {

    /**
     * Constructor.
     */
    public TopicIdSerialiser() {
        super(TopicId.class);
    }

    @Override
    public void write(OutputStream out, TopicId value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.toInt());
    }

    @Override
    public TopicId readUnchecked(InputStream in) throws IOException {
        // Any 32-bit value is accepted here, including TopicId.UNKNOWN (-1); no range check is
        // made.
        return new TopicId(EncodedDataCodec.readInt32(in));
    }

}
