/*
 * Encodes an AddTopicResult as one byte holding its enum ordinal, and decodes it by using that
 * byte as an index into the constants, so the bytes sent depend on the declaration order of the
 * enum.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicControl.AddTopicResult}: one byte.
 */
@Immutable
@CommandSerialiser(spec = "add-topic-result", valueType = TopicControl.AddTopicResult.class)
public final class AddTopicResultSerialiser extends AbstractSerialiser<TopicControl.AddTopicResult> {

    /**
     * Cached because values() returns a fresh copy on each call; index i holds the constant whose
     * ordinal is i.
     */
    private static final TopicControl.AddTopicResult[] RESULTS = TopicControl.AddTopicResult.values();

    @Override
    public void write(OutputStream out, TopicControl.AddTopicResult value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.ordinal());
    }

    @Override
    protected TopicControl.AddTopicResult readUnchecked(InputStream in) throws IOException {
        return RESULTS[EncodedDataCodec.readByte(in)];
    }
}
