/*
 * Serialises a TopicSelectionRequest for protocol 29 as two encoded strings, the selector followed
 * by the scope, and reads them back in that same order.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol 29 command serialiser for a {@code TopicSelectionRequest}.
 *
 */
@CommandSerialiser(spec = "protocol29-topic-selection-request", valueType = TopicSelectionRequest.class)
public final class Protocol29TopicSelectionRequestSerialiser extends
    AbstractSerialiser<TopicSelectionRequest> {

    @Override
    public void write(OutputStream out, TopicSelectionRequest value) throws IOException {
        // The selector must be written before the scope, because readUnchecked takes the first
        // string as the selector; changing this order would swap the two fields on the receiving
        // side.
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        EncodedDataCodec.writeString(out, value.getScope());
    }

    @Override
    protected TopicSelectionRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments from left to right, so the first string read becomes the
        // selector and the second becomes the scope.
        return new TopicSelectionRequest(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));

    }
}
