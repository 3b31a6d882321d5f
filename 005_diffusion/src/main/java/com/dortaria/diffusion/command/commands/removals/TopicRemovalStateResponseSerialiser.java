/*
 * Encodes and decodes a topic removal state response as a boolean satisfied flag followed by a
 * 32-bit subscription count, and the reader mirrors the writer's order.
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
 * Serialiser for {@link TopicRemovalStateResponse}: whether the removal condition is satisfied, then the subscription count.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-response", valueType = TopicRemovalStateResponse.class)
public final class TopicRemovalStateResponseSerialiser extends AbstractSerialiser<TopicRemovalStateResponse> {

    @Override
    public void write(OutputStream out, TopicRemovalStateResponse value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
        EncodedDataCodec.writeInt32(out, value.getSubscriptionCount());
    }

    @Override
    protected TopicRemovalStateResponse readUnchecked(InputStream in) throws IOException {
        // The flag is read into a local before the constructor call, so the boolean is taken off
        // the stream before the count, as write puts them.
        final boolean satisfied = EncodedDataCodec.readBoolean(in);
        return new TopicRemovalStateResponse(satisfied, EncodedDataCodec.readInt32(in));
    }
}
