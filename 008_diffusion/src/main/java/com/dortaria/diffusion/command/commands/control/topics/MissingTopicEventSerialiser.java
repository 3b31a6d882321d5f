/*
 * Converts a MissingTopicEvent to and from a byte stream by writing its four fields in a fixed
 * order through EncodedDataCodec and reading them back in that same order. write and readUnchecked
 * must stay in step, since changing the order or encoding of any field on one side breaks decoding
 * on the other.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MissingTopicEvent}.
 *
 * @see MissingTopicEvent
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-event", valueType = MissingTopicEvent.class)
public final class MissingTopicEventSerialiser extends AbstractSerialiser<MissingTopicEvent> {

    @Override
    public void write(OutputStream out, MissingTopicEvent event) throws IOException {
        // The order here is selector, session property map, server names, then server ids as
        // 64-bit integers, and it matches the argument order of the constructor call in
        // readUnchecked.
        EncodedDataCodec.writeString(out, event.getSelector());
        EncodedDataCodec.writeStringMap(out, event.getSessionProperties());
        EncodedDataCodec.writeStrings(out, event.getServers());
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeInt64, event.getServerIds());
    }

    /**
     * @see AbstractSerialiser#readUnchecked(java.io.InputStream)
     */
    @Override
    protected MissingTopicEvent readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the four reads consume the stream
        // in exactly the order write produced them.
        return new MissingTopicEvent(
                EncodedDataCodec.readString(in),
                EncodedDataCodec.readStringMap(in),
                EncodedDataCodec.readStrings(in),
                EncodedDataCodec.readList(in, EncodedDataCodec::readInt64));
    }

}
