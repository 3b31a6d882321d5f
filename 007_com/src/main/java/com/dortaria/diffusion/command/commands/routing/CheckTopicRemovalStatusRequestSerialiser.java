/*
 * Converts a topic-removal-status check request to and from a stream as a path string followed by
 * a boolean flag, rebuilding an equivalent request on each read; the annotation ties the class to
 * its spec name and value type.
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
 * Serialiser for {@link CheckTopicRemovalStatusRequest}.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "check-topic-removal-status-request",
        valueType = CheckTopicRemovalStatusRequest.class)
public final class CheckTopicRemovalStatusRequestSerialiser
extends AbstractSerialiser<CheckTopicRemovalStatusRequest> {

    @Override
    public void write(
            OutputStream out,
            CheckTopicRemovalStatusRequest value) throws IOException {
        // The order of fields written here is the wire format: readUnchecked must read the path
        // first and the flag second, or the bytes are misread.
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeBoolean(out, value.checksSubscriptions());
    }

    @Override
    protected CheckTopicRemovalStatusRequest readUnchecked(
            InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final boolean checksSubscriptions = EncodedDataCodec.readBoolean(in);

        // Both fields take part in the request's equals, so writing a request and reading it back
        // gives one equal to the original.
        return new CheckTopicRemovalStatusRequest(path, checksSubscriptions);
    }
}
