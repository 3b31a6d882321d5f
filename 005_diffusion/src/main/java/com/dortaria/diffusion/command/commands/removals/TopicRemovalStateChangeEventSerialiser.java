/*
 * Encodes and decodes a topic removal state change event as a 32-bit topic id followed by a
 * boolean satisfied flag; write and readUnchecked must keep that field order in step.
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
 * Serialiser for {@link TopicRemovalStateChangeEvent}: the topic id, then whether the removal condition is satisfied.
 */
@Immutable
@CommandSerialiser(spec = "topic-removal-state-change-event", valueType = TopicRemovalStateChangeEvent.class)
public final class TopicRemovalStateChangeEventSerialiser extends AbstractSerialiser<TopicRemovalStateChangeEvent> {

    @Override
    public void write(OutputStream out, TopicRemovalStateChangeEvent value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
    }

    @Override
    protected TopicRemovalStateChangeEvent readUnchecked(InputStream in) throws IOException {
        // The id is read into a local before the constructor call, so the int comes off the stream
        // before the boolean, in the order write puts them.
        final int topicId = EncodedDataCodec.readInt32(in);
        return new TopicRemovalStateChangeEvent(topicId, EncodedDataCodec.readBoolean(in));
    }
}
