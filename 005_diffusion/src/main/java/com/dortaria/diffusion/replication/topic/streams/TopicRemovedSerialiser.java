/*
 * Encodes a topic-removed command as nothing but its 32-bit topic id, so the read side rebuilds it
 * from exactly one integer.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicRemoved}: the topic id.
 */
@Immutable
@CommandSerialiser(spec = "topic-removed", valueType = TopicRemoved.class)
public final class TopicRemovedSerialiser extends AbstractSerialiser<TopicRemoved> {

    @Override
    public void write(OutputStream out, TopicRemoved value) throws IOException {
        // Any further field would have to be written here and read back at the same position by
        // readUnchecked.
        EncodedDataCodec.writeInt32(out, value.getTopicId());
    }

    @Override
    protected TopicRemoved readUnchecked(InputStream in) throws IOException {
        return new TopicRemoved(EncodedDataCodec.readInt32(in));
    }
}
