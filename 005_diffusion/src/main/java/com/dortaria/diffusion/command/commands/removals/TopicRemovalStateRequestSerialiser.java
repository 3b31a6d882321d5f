/*
 * Encodes and decodes a topic removal state request as nothing but its 32-bit topic id.
 */
package com.dortaria.diffusion.command.commands.removals;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicRemovalStateRequest}: the topic id.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-request", valueType = TopicRemovalStateRequest.class)
public final class TopicRemovalStateRequestSerialiser extends AbstractSerialiser<TopicRemovalStateRequest> {

    @Override
    public void write(OutputStream out, TopicRemovalStateRequest value) throws IOException {
        // The whole message is this one int, so any field added to the request must be written
        // here and read back at the same position in readUnchecked.
        EncodedDataCodec.writeInt32(out, value.getTopicId());
    }

    @Override
    protected TopicRemovalStateRequest readUnchecked(InputStream in) throws IOException {
        return new TopicRemovalStateRequest(EncodedDataCodec.readInt32(in));
    }
}
