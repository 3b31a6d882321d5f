/*
 * Converts a topic-removal-status check response to and from a stream as a boolean satisfied flag
 * followed by a 32-bit subscriber count, building a fresh response on each read.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CheckTopicRemovalStatusResponse}.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "check-topic-removal-status-response",
        valueType = CheckTopicRemovalStatusResponse.class)
public final class CheckTopicRemovalStatusResponseSerialiser
extends AbstractSerialiser<CheckTopicRemovalStatusResponse> {

    @Override
    public void write(
            OutputStream out,
            CheckTopicRemovalStatusResponse value) throws IOException {
        // The flag must be written before the count because readUnchecked reads them in that
        // order.
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
        EncodedDataCodec.writeInt32(out, value.getNumberOfSubscribers());
    }

    @Override
    protected CheckTopicRemovalStatusResponse readUnchecked(
            InputStream in) throws IOException {
        final boolean satisfied = EncodedDataCodec.readBoolean(in);
        final int numberOfSubscribers = EncodedDataCodec.readInt32(in);

        // A new instance is built on every read, even when the values match the shared
        // NOT_SATISFIED constant, so responses read from a stream must be compared with equals
        // rather than by reference.
        return new CheckTopicRemovalStatusResponse(
            satisfied,
            numberOfSubscribers);
    }
}
