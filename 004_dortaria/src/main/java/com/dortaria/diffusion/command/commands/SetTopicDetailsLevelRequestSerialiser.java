/*
 * Encodes a SetTopicDetailsLevelRequest as a single level byte and decodes one byte back into a
 * new request, under the spec "set-topic-details-level-request"; no other field goes on the wire.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Serialiser Serialiser} for a {@link SetTopicDetailsLevelRequest}.
 */
@CommandSerialiser(
        spec = "set-topic-details-level-request",
        valueType = SetTopicDetailsLevelRequest.class
)
public final class SetTopicDetailsLevelRequestSerialiser extends AbstractSerialiser<SetTopicDetailsLevelRequest> {

    /**
     * Uses the same level byte values as get-topic-details requests, so FULL is byte 3 in both
     * formats.
     */
    private final TopicDetailsLevelConverter theLevelConverter = new TopicDetailsLevelConverter();

    /**
     * Constructor.
     */
    public SetTopicDetailsLevelRequestSerialiser() {
        super(SetTopicDetailsLevelRequest.class);
    }

    @Override
    public void write(OutputStream out, SetTopicDetailsLevelRequest data) throws IOException {
        // Example: a SCHEMA level writes the single byte 2.
        EncodedDataCodec.writeByte(out, theLevelConverter.toByte(data.getLevel()));
    }

    @Override
    protected SetTopicDetailsLevelRequest readUnchecked(InputStream in) throws IOException {
        // Reads exactly one byte and maps it through the same converter that write used.
        return new SetTopicDetailsLevelRequest(
                theLevelConverter.fromByte(EncodedDataCodec.readByte(in)));
    }
}
