/*
 * Converts topic ids to and from a stream as one 32-bit integer, written and read through
 * EncodedDataCodec; reading always yields a new TopicIdImpl.
 */
package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicId} objects.
 */
public final class TopicIdSerialiser extends AbstractSerialiser<TopicId> {

    /**
     * Constructor.
     */
    public TopicIdSerialiser() {
        super(TopicId.class);
    }

    @Override
    public void write(OutputStream out, TopicId value) throws IOException {
        // Only TopicIdImpl values can be written; any other TopicId fails the cast.
        EncodedDataCodec.writeInt32(out, ((TopicIdImpl) value).getTopicNumber());
    }

    @Override
    public TopicId readUnchecked(InputStream in) throws IOException {
        final int topicAliasNumber = EncodedDataCodec.readInt32(in);
        return new TopicIdImpl(topicAliasNumber);
    }
}
